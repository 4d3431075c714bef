package com.aspose.cells;

// Stand-in for Aspose.Cells' WorksheetCollection: a workbook's sheets in order.

import java.util.ArrayList;

public class WorksheetCollection
{
    final ArrayList<Worksheet> sheets = new ArrayList<Worksheet>();

    WorksheetCollection()
    {
        add();
    }

    // Appends a sheet and returns its index.
    public int add()
    {
        sheets.add(new Worksheet("Sheet" + (sheets.size() + 1)));
        return sheets.size() - 1;
    }

    public Worksheet get(int index)
    {
        return sheets.get(index);
    }
}
