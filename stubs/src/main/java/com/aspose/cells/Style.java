package com.aspose.cells;

// Stand-in for Aspose.Cells' Style: a number format (built-in index or custom code), font and wrapping.

public class Style
{
    int number;
    String custom = "";
    boolean textWrapped;
    Font font = new Font();

    public Style()
    {
    }

    Style(Style style)
    {
        number = style.number;
        custom = style.custom;
        textWrapped = style.textWrapped;
        font.bold = style.font.bold;
        font.italic = style.font.italic;
    }

    // An Excel built-in format index: 0 General, 7 currency, 14 date
    public void setNumber(int number)
    {
        this.number = number;
    }

    // A non-empty custom code wins over the number; null or "" clears it.
    public void setCustom(String custom)
    {
        this.custom = custom == null || custom.isEmpty() ? "" : custom;
    }

    public String getCustom()
    {
        return custom;
    }

    public Font getFont()
    {
        return font;
    }

    public void setTextWrapped(boolean textWrapped)
    {
        this.textWrapped = textWrapped;
    }

    // Equal for styles that look the same, so that a saved workbook shares one cell style between them.
    String key()
    {
        return number + "|" + custom + "|" + font.bold + font.italic + textWrapped;
    }
}
