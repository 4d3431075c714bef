package rdExcel;

// Stand-in for the report server's Excel format cache: its format names as Excel number-format codes.

public class ExcelCache
{
    private static final String[][] NAMED_FORMATS = {
            { "General Number", "General" }, { "Currency", "$#,##0.00" }, { "Fixed", "0.00" },
            { "Standard", "#,##0.00" }, { "Percent", "0.00%" }, { "Scientific", "0.00E+00" },
            { "Short Date", "m/d/yyyy" }, { "Long Date", "dddd, mmmm d, yyyy" },
            { "General Date", "m/d/yyyy h:mm:ss AM/PM" }, { "Short Time", "h:mm" }, { "Long Time", "h:mm:ss AM/PM" } };
    // Metric prefixes by magnitude: 0 none, 1 k, 2 M ... 7 Z
    private static final String PREFIXES = " kMGTPEZ";

    // The Excel code for a format; magnitude scales the metric-prefix formats "mp" and "mps3".
    public String GetFormat(String format, int magnitude)
    {
        if (format.equals("mp") || format.equals("mps3"))
        {
            // Each comma after the digits divides the shown value by 1000.
            String scale = "", zeros = "";
            for (int i = 0; i < magnitude; i++)
            {
                scale += ",";
                zeros += "000";
            }
            String unit = magnitude == 0 ? "" : scale + "\"" + PREFIXES.charAt(magnitude) + "\"";
            if (format.equals("mp"))
                return magnitude == 0 ? "General" : "#,##0.0" + unit;
            // Three significant figures: fewer decimals as the scaled value grows
            return "[<10" + zeros + "]0.00" + unit + ";[<100" + zeros + "]0.0" + unit + ";0" + unit;
        }
        for (String[] named : NAMED_FORMATS)
            if (named[0].equalsIgnoreCase(format))
                return named[1];
        // What Excel can't apply is shown as text.
        if (isNotSupportNumberFormat(format))
            return "@";
        return format;
    }

    public boolean isNotSupportDateFormat(String format)
    {
        if ("HTML".equalsIgnoreCase(format))
            return true;
        for (String[] words : rdUtility.WORD_FORMATS)
            if (words[0].equalsIgnoreCase(format))
                return true;
        return false;
    }

    public boolean isNotSupportNumberFormat(String format)
    {
        return isNotSupportDateFormat(format);
    }
}
