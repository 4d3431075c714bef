/*
 * Any saveFormat other than 5 or 1 is written as XLSX in this stub, unlike Aspose.Cells, which
 * writes each format it supports as that format.
 */
package com.aspose.cells;

// Stand-in for Aspose.Cells' Workbook: sheets held in memory and saved through Apache POI as XLS (5),
// XLSX (6) or CSV (1: the first sheet, each cell as Excel would show it).

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class Workbook
{
    private final WorksheetCollection worksheets = new WorksheetCollection();

    public WorksheetCollection getWorksheets()
    {
        return worksheets;
    }

    public void save(String fileName, int saveFormat) throws Exception
    {
        try (org.apache.poi.ss.usermodel.Workbook book = saveFormat == 5 ? new HSSFWorkbook() : new XSSFWorkbook();
                OutputStream out = new FileOutputStream(fileName))
        {
            // Cells whose styles look the same share one cell style, within the format's style limit.
            Map<String, CellStyle> styles = new HashMap<String, CellStyle>();
            for (Worksheet worksheet : worksheets.sheets)
            {
                Sheet sheet = book.createSheet(worksheet.name);
                for (Map.Entry<Integer, TreeMap<Integer, Cell>> row : worksheet.cells.rows.entrySet())
                {
                    Row sheetRow = sheet.createRow(row.getKey());
                    for (Map.Entry<Integer, Cell> cell : row.getValue().entrySet())
                    {
                        org.apache.poi.ss.usermodel.Cell sheetCell = sheetRow.createCell(cell.getKey());
                        Object value = cell.getValue().value;
                        if (value instanceof String)
                            sheetCell.setCellValue((String) value);
                        else if (value instanceof Double)
                            sheetCell.setCellValue((Double) value);
                        else if (value instanceof Boolean)
                            sheetCell.setCellValue((Boolean) value);
                        else if (value instanceof DateTime)
                            sheetCell.setCellValue(((DateTime) value).value);
                        Style style = cell.getValue().style;
                        CellStyle cellStyle = styles.get(style.key());
                        if (cellStyle == null)
                            styles.put(style.key(), cellStyle = createCellStyle(book, style));
                        sheetCell.setCellStyle(cellStyle);
                    }
                }
                // Columns are sized at save time from their final contents, unlike Aspose.Cells,
                // where autoFitColumn fits the column to its cells as they stand when called.
                for (int column : worksheet.autoFitColumns)
                    sheet.autoSizeColumn(column);
            }
            if (saveFormat == 1)
                writeCsv(book.getSheetAt(0), out);
            else
                book.write(out);
        }
    }

    private static CellStyle createCellStyle(org.apache.poi.ss.usermodel.Workbook book, Style style)
    {
        CellStyle cellStyle = book.createCellStyle();
        cellStyle.setDataFormat(style.custom.isEmpty() ? (short) style.number : book.createDataFormat().getFormat(style.custom));
        org.apache.poi.ss.usermodel.Font font = book.createFont();
        font.setBold(style.font.bold);
        font.setItalic(style.font.italic);
        cellStyle.setFont(font);
        cellStyle.setWrapText(style.textWrapped);
        return cellStyle;
    }

    private static void writeCsv(Sheet sheet, OutputStream out) throws Exception
    {
        DataFormatter formatter = new DataFormatter();
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Row row : sheet)
        {
            for (int column = 0; column < row.getLastCellNum(); column++)
            {
                String text = formatter.formatCellValue(row.getCell(column));
                if (text.matches("(?s).*[,\"\r\n].*"))
                    text = "\"" + text.replace("\"", "\"\"") + "\"";
                writer.write((column > 0 ? "," : "") + text);
            }
            writer.write("\r\n");
        }
        writer.flush();
    }
}
