package com.aspose.cells;

// Stand-in for Aspose.Cells' Cell: a value (String, Double, Boolean or DateTime) and its style.

public class Cell
{
    Object value;
    Style style = new Style();

    public void setValue(Object value)
    {
        this.value = value;
    }

    public void putValue(Object value)
    {
        this.value = value;
    }

    // Keeps a copy: the caller goes on changing the style it passed.
    public void setStyle(Style style)
    {
        this.style = new Style(style);
    }
}
