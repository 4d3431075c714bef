package com.aspose.cells;

// Stand-in for Aspose.Cells' Worksheet: a named sheet of cells.

import java.util.TreeSet;

public class Worksheet
{
    String name;
    final Cells cells = new Cells();
    // Sized to their contents when the workbook is saved
    final TreeSet<Integer> autoFitColumns = new TreeSet<Integer>();

    Worksheet(String name)
    {
        this.name = name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Cells getCells()
    {
        return cells;
    }

    public void autoFitColumn(int column)
    {
        autoFitColumns.add(column);
    }
}
