/*
 * Drives rdRapidExportPlugin against small report definitions and data-layer XML written into a
 * temporary folder. objects builds the LogiPluginObjects10 a call receives. export runs the
 * plug-in's private InitParameters and ProcessDataFile by reflection, with a fresh Workbook
 * injected into its exlWorkbook field. saveAsXlsx writes that workbook and reads it back with
 * Apache POI, so values, styles and column widths can be checked. The tests that go through the
 * public ExportDataLayerToExcel check only the returned data file and the licence refusal.
 */
package com.dratalor.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

import com.aspose.cells.Workbook;
import com.logixml.plugins.LogiPluginObjects10;

import system.Xml.XmlDocument;

public class rdRapidExportPluginTest
{
    /**
     * objects finds this element with //DataLayerPluginCall and passes the first match as the
     * current element, so each definition embeds it inside its DataTable.
     */
    private static final String CALL = "<DataLayer><DataLayerPluginCall ClassName='com.dratalor.plugins.rdRapidExportPlugin' MethodName='ExportDataLayerToExcel' PassDataAs='FileName'/></DataLayer>";
    /**
     * The columns run Amount, Date, Name, while the data row's attributes come in another order;
     * the column-order test relies on this. Amount declares its type only through DataColumnSort,
     * the date column through ExcelColumnFormat.
     */
    private static final String ORDERS = "<Report ID='Orders'><DataTable ID='dtOrders'>" + CALL
            + "<DataTableColumn ID='colAmount' Header='Amount due'><Label Caption='@Data.Amount~'/><DataColumnSort DataType='Number'/></DataTableColumn>"
            + "<DataTableColumn ID='colDate' Header='Ordered'><Label Caption='@Data.Order Date~'/><ExcelColumnFormat DataType='Date'/></DataTableColumn>"
            + "<DataTableColumn ID='colName' Header='Customer name'><Label Caption='@Data.Name~'/></DataTableColumn>"
            + "</DataTable></Report>";
    // OrderID has no DataTableColumn; Order_x0020_Date is the data layer's name for "Order Date".
    private static final String ORDERS_DATA = "<rdData><dtOrders OrderID='7' Name='Widget' Order_x0020_Date='2024-03-05' Amount='1500.5'/></rdData>";

    /**
     * colFlag carries a word-like Format, colAmount the metric-prefix Excel format mp, and colHtml
     * the HTML format on a Number column. colRegion has no Header attribute.
     */
    private static final String GRID = "<Report ID='Grid'><DataTable ID='dtAnalysisGrid'>" + CALL
            + "<DataTableColumn ID='colFlag' Header='Flag'><Label Caption='@Data.Flag~' Format='T/F'/></DataTableColumn>"
            + "<DataTableColumn ID='colAmount' Header='Amount'><Label Caption='@Data.Amount~'/><ExcelColumnFormat DataType='Number' ExcelFormat='mp'/></DataTableColumn>"
            + "<DataTableColumn ID='colHtml' Header='Html'><Label Caption='@Data.Html~'/><ExcelColumnFormat DataType='Number' ExcelFormat='HTML'/></DataTableColumn>"
            + "<DataTableColumn ID='colRegion'><Label Caption='@Data.Region~'/><ExtraColumnHeader><Label Caption='Sales region'/></ExtraColumnHeader></DataTableColumn>"
            + "</DataTable></Report>";
    /**
     * Three rows: Flag values 1, 0 and False, amounts 1500, 2500000 and 7, and in the first row an
     * Html value that the XML parser turns into an nbsp entity.
     */
    private static final String GRID_DATA = "<rdData><dtAnalysisGrid Flag='1' Amount='1500' Html='a&amp;nbsp;b' Region='North'/>"
            + "<dtAnalysisGrid Flag='0' Amount='2500000' Html='' Region='South'/><dtAnalysisGrid Flag='False' Amount='7' Html='' Region='East'/></rdData>";

    /**
     * JUnit makes a new folder for each test and deletes it afterwards. newFile throws if the name
     * already exists, so saveAsXlsx can run only once per test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // What the report server hands the data layer's plug-in call, for a GET of /app/rdPage.jsp?QUERY.
    private LogiPluginObjects10 objects(String definition, String data, String query, String... parameters) throws Exception
    {
        // Each call gets its own subfolder, so two calls in one test never share data, returned or
        // exported files. The first test depends on this when it counts entries.
        File root = folder.newFolder();
        File dataFile = new File(root, "data.xml");
        Files.write(dataFile.toPath(), data.getBytes(StandardCharsets.UTF_8));
        XmlDocument document = new XmlDocument();
        document.LoadXml(definition);
        Hashtable<String, String> pluginParameters = new Hashtable<String, String>();
        // The varargs alternate name and value; an odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < parameters.length; i += 2)
            pluginParameters.put(parameters[i], parameters[i + 1]);
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/rdPage.jsp");
        request.setQueryString(query);
        // Each pair needs '=' and a non-empty value: for "rdReport" or "rdReport=", split gives
        // one element and [1] throws. Values are not URL-decoded.
        for (String pair : query.split("&"))
            request.addParameter(pair.split("=")[0], pair.split("=")[1]);
        // The returned file is only named here, not created. The servlet context's base is the
        // same temporary root, so anything the plug-in resolves through it lands beside the data.
        return new LogiPluginObjects10(definition, document.SelectSingleNode("//DataLayerPluginCall"), pluginParameters,
                dataFile.getPath(), new File(root, "returned.xml").getPath(), request, new MockHttpServletResponse(),
                new MockServletContext("file:" + root));
    }

    // The plug-in's own steps after the licence: InitParameters, a new workbook, ProcessDataFile.
    private Workbook export(LogiPluginObjects10 objects) throws Throwable
    {
        rdRapidExportPlugin plugin = new rdRapidExportPlugin();
        step(plugin, "InitParameters", objects);
        Workbook workbook = new Workbook();
        // Renaming the plug-in's exlWorkbook field breaks this lookup with NoSuchFieldException.
        // The test keeps its own reference so it can inspect what ProcessDataFile wrote.
        Field field = rdRapidExportPlugin.class.getDeclaredField("exlWorkbook");
        field.setAccessible(true);
        field.set(plugin, workbook);
        step(plugin, "ProcessDataFile", objects);
        return workbook;
    }

    /**
     * Unwraps InvocationTargetException so callers catch the plug-in's own exception type and
     * message, as initParametersRefusesAnUnknownFormatOrAMissingFileName expects.
     */
    private static void step(rdRapidExportPlugin plugin, String name, LogiPluginObjects10 objects) throws Throwable
    {
        Method method = rdRapidExportPlugin.class.getDeclaredMethod(name, LogiPluginObjects10.class);
        method.setAccessible(true);
        try
        {
            method.invoke(plugin, objects);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause();
        }
    }

    private Sheet saveAsXlsx(Workbook workbook) throws Exception
    {
        File file = folder.newFile("export.xlsx");
        // Format 6 is XLSX. Only the first sheet is read back.
        workbook.save(file.getPath(), 6);
        return WorkbookFactory.create(file).getSheetAt(0);
    }

    @Test
    public void exportDataLayerToExcelPassesTheDataOnAndExportsOnlyWhenAsked() throws Exception
    {
        // Without rdRapidExportExcel=True the plug-in only copies the current data file to the
        // returned one. The bytes match, and the folder holds just data.xml and returned.xml, so
        // no export was written.
        LogiPluginObjects10 objects = objects(ORDERS, ORDERS_DATA, "rdReport=Orders", "ExcelFileName", "Orders");
        new rdRapidExportPlugin().ExportDataLayerToExcel(objects);
        File returned = new File(objects.getReturnedDataFile());
        assertArrayEquals(Files.readAllBytes(new File(objects.getCurrentDataFile()).toPath()), Files.readAllBytes(returned.toPath()));
        assertEquals(2, returned.getParentFile().list().length);

        // With rdRapidExportExcel=True the plug-in reaches the licence, which throws
        // IllegalStateException here. The returned file still exists, so the data is passed on
        // before the licence step.
        objects = objects(ORDERS, ORDERS_DATA, "rdReport=Orders&rdRapidExportExcel=True", "ExcelFileName", "Orders");
        try
        {
            new rdRapidExportPlugin().ExportDataLayerToExcel(objects);
            fail("the licence stand-in refuses every licence");
        }
        catch (IllegalStateException e)
        {
            assertTrue(e.getMessage().contains("licence was refused"));
        }
        assertTrue(new File(objects.getReturnedDataFile()).exists());
    }

    @Test
    public void exportWritesTheShownColumnsInTheDefinitionsOrder() throws Throwable
    {
        Workbook workbook = export(objects(ORDERS, ORDERS_DATA, "rdReport=Orders", "AutoSizeColumns", "Name"));

        Sheet sheet = saveAsXlsx(workbook);
        // getLastCellNum is one past the last cell index, so 3 means columns 0 to 2 only. OrderID,
        // which has no DataTableColumn, is left out.
        Row headings = sheet.getRow(0), values = sheet.getRow(1);
        assertEquals(3, headings.getLastCellNum());
        assertEquals("Amount due", headings.getCell(0).getStringCellValue());
        assertEquals("Ordered", headings.getCell(1).getStringCellValue());
        assertEquals("Customer name", headings.getCell(2).getStringCellValue());
        assertEquals(1500.5, values.getCell(0).getNumericCellValue(), 0);
        assertTrue(DateUtil.isCellDateFormatted(values.getCell(1)));
        // The data's date string comes back as a date-formatted cell at midnight, so the plug-in
        // writes a date value, not text.
        assertEquals("2024-03-05T00:00", values.getCell(1).getLocalDateTimeCellValue().toString());
        assertEquals("Widget", values.getCell(2).getStringCellValue());
        // AutoSizeColumns sizes the Name column where it stands in the sheet, not at its data position.
        assertTrue(sheet.getColumnWidth(2) > sheet.getColumnWidth(0));

        File csv = folder.newFile("export.csv");
        // Format 1 is CSV, showing each cell as Excel would: the number plainly and the date in
        // the short m/d/yy form, with CRLF line ends.
        workbook.save(csv.getPath(), 1);
        assertEquals("Amount due,Ordered,Customer name\r\n1500.5,3/5/24,Widget\r\n", new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void exportAppliesTheDefinitionsFormatsAndAnalysisGridCaption() throws Throwable
    {
        Sheet sheet = saveAsXlsx(export(objects(GRID, GRID_DATA, "rdReport=Grid")));
        // Column 3 has no Header, so its heading comes from the ExtraColumnHeader label.
        assertEquals("Sales region", sheet.getRow(0).getCell(3).getStringCellValue());
        // Flag 1 reads as true; 0 and False both read as false.
        boolean[] flags = { true, false, false };
        for (int row = 1; row <= 3; row++)
            assertEquals(flags[row - 1], sheet.getRow(row).getCell(0).getBooleanCellValue());
        // Each amount gets the metric prefix of its own magnitude.
        assertTrue(sheet.getRow(1).getCell(1).getCellStyle().getDataFormatString().endsWith("\"k\""));
        // Worked example: 1500 lies in the thousands and gets a format ending in "k", while
        // 2500000 lies in the millions and gets "M". Row 3's 7 is not checked.
        assertTrue(sheet.getRow(2).getCell(1).getCellStyle().getDataFormatString().endsWith("\"M\""));
        // The nbsp entity is not turned into a space; it is written as the numeric entity &#160;,
        // and the HTML format keeps the cell as text although its DataType is Number.
        assertEquals("a&#160;b", sheet.getRow(1).getCell(2).getStringCellValue());
    }

    @Test
    public void initParametersRefusesAnUnknownFormatOrAMissingFileName() throws Throwable
    {
        try
        {
            // The refusal must quote the bad FileFormatType value. step passes the
            // RuntimeException through unwrapped.
            step(new rdRapidExportPlugin(), "InitParameters", objects(ORDERS, ORDERS_DATA, "rdReport=Orders", "FileFormatType", "PDF"));
            fail("PDF is no FileFormatType");
        }
        catch (RuntimeException e)
        {
            assertTrue(e.getMessage().contains("\"PDF\""));
        }
        try
        {
            // With neither ExcelFileName nor rdReport there is nothing to name the export, and the
            // message must mention rdReport. Catching any Exception leaves the exception type
            // unchecked.
            step(new rdRapidExportPlugin(), "InitParameters", objects(ORDERS, ORDERS_DATA, "rdRapidExportExcel=True"));
            fail("neither ExcelFileName nor rdReport names the export");
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage().contains("rdReport"));
        }
    }
}
