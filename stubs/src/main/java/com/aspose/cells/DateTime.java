package com.aspose.cells;

// Stand-in for Aspose.Cells' DateTime: a date and time of day to put into a cell.

import java.time.LocalDateTime;

public class DateTime
{
    final LocalDateTime value;

    public DateTime(int year, int month, int day, int hour, int minute, int second, int millisecond)
    {
        value = LocalDateTime.of(year, month, day, hour, minute, second, millisecond * 1000000);
    }
}
