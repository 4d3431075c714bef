package com.aspose.cells;

// Stand-in for Aspose.Cells' Cells: a worksheet's cells by row and column.

import java.util.TreeMap;

public class Cells
{
    final TreeMap<Integer, TreeMap<Integer, Cell>> rows = new TreeMap<Integer, TreeMap<Integer, Cell>>();

    public Cell get(int row, int column)
    {
        TreeMap<Integer, Cell> cells = rows.get(row);
        if (cells == null)
            rows.put(row, cells = new TreeMap<Integer, Cell>());
        Cell cell = cells.get(column);
        if (cell == null)
            cells.put(column, cell = new Cell());
        return cell;
    }
}
