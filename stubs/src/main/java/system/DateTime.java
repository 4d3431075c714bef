package system;

// Stand-in for the report server runtime's .NET-style DateTime: a date and time of day.

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;

public class DateTime
{
    // ISO dates and date-times, or M/d/yyyy with an optional time of day
    private static final DateTimeFormatter FORMAT = new DateTimeFormatterBuilder()
            .appendPattern("[uuuu-MM-dd['T'HH:mm[:ss[.SSS]]]][M/d/uuuu[ H:mm[:ss]]]")
            .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
            .toFormatter();

    private LocalDateTime value;

    private DateTime(LocalDateTime value)
    {
        this.value = value;
    }

    public static DateTime get_Now()
    {
        return new DateTime(LocalDateTime.now());
    }

    // The .NET out parameter: on success the result passed in takes the parsed value.
    public static boolean TryParse(String s, DateTime result)
    {
        try
        {
            result.value = LocalDateTime.parse(s.trim(), FORMAT);
            return true;
        }
        catch (DateTimeParseException e)
        {
            return false;
        }
    }

    public int get_Year()
    {
        return value.getYear();
    }

    public int get_Month()
    {
        return value.getMonthValue();
    }

    public int get_Day()
    {
        return value.getDayOfMonth();
    }

    public int get_Hour()
    {
        return value.getHour();
    }

    public int get_Minute()
    {
        return value.getMinute();
    }

    public int get_Second()
    {
        return value.getSecond();
    }

    public int get_Millisecond()
    {
        return value.getNano() / 1000000;
    }
}
