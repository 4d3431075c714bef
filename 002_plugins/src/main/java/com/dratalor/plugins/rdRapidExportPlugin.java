package com.dratalor.plugins;

import com.aspose.cells.License;
import com.aspose.cells.Style;
import com.aspose.cells.Workbook;
import com.logixml.plugins.LogiPluginObjects10;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import rdExcel.ExcelCache;
import rdExcel.rdUtility;

import system.DateTime;
import system.Xml.XmlDocument;
import system.Xml.XmlElement;
import system.Xml.XmlNode;
import system.Xml.XmlNodeList;
import system.Xml.XmlTextReader;

public class rdRapidExportPlugin {

    // State carried across the routines
    private String sExcelFileName;
    private String sExcelFileFormat;
    private String sDataTableOrAgID;
    private String sColumnHeadings;
    private String sDateColumns;
    private String sDateFormat;
    private String sNumericColumns;
    private String sNumericFormat;
    private String sCurrencyColumns;
    private String sCurrencyFormat;
    private String sAutoSizeColumns;
    private Boolean bAutoSizeAllColumns;
    private int nExcelFileFormatType;
    private Workbook exlWorkbook;
    private XmlDocument xmlReportDef;
    private int nExcelCurrentRow = 0;
    private int nExcelMaxRows;
    private int nExcelMaxCols;
    /**
     * These are one-element placeholders until the first record replaces them in
     * InitColumnArraysNew.
     */
    private String[] arrColHeadings = new String[1];
    private Style[] arrColHeadingCellStyles = new Style[1]; // for styling the heading cells
    private char[] arrColDatatypes = new char[1];
    private Style[] arrColValueCellStyles = new Style[1]; // for styling the non-heading "value" cells
    private boolean[] arrColAutoSize = new boolean[1];
    private boolean[] arrColHidden = new boolean[1];
    private int[] arrColSortOrder = new int[1];
    // Default Excel built-in number format indexes
    private int nDateFormatDefault = 14;
    private int nNumericFormatDefault = 0;
    private int nCurrencyFormatDefault = 7;
    private ExcelCache excelCache = new ExcelCache();

private static boolean isNullOrBlank(String s)
{
    if ((s == null) || (s.trim().equals("")))
        return true;
    else
        return false;
}

public void ExportDataLayerToExcel(LogiPluginObjects10 rdObjects) throws Exception
{
    // The current report definition is needed for values of some attributes.
    xmlReportDef = new XmlDocument();
    xmlReportDef.LoadXml(rdObjects.getCurrentDefinition());
    
    if (rdObjects.getCurrentDataFile() == null)
       throw new Exception("The name of a source XML datafile for the export could not be determined - Please make sure this plug-in is being called from a \"DataLayerPluginCall\" element whose \"PassDataAs\" attribute has been set to \"FileName\".");

    /////// Copy "Current Data File" to "Returned Data File"
    rdObjects.addDebugMessage(" ", "RapidExcelExport Plugin", "Beginning XML datalayer duplication from \"" + rdObjects.getCurrentDataFile() + "\" to \"" + rdObjects.getReturnedDataFile() + "\"");
    // This runs before the export check, so the data layer is always passed on. Files.copy without
    // REPLACE_EXISTING throws if the returned file already exists.
    Files.copy(new File(rdObjects.getCurrentDataFile()).toPath(), new File(rdObjects.getReturnedDataFile()).toPath());
    rdObjects.addDebugMessage(" ", "RapidExcelExport Plugin", "Finished XML datalayer duplication.");

    ////// We're done with the datalayer duplication. If the processing does not need to continue, we can leave now.
    boolean bDoExport = false;
    // The match is case-sensitive. Without this flag the plug-in only duplicates the data.
    if ((rdObjects.getRequest().getQueryString() != null) && rdObjects.getRequest().getQueryString().contains("rdRapidExportExcel=True"))
       bDoExport = true;
    if (!bDoExport)
       return;
  
    // The license is set before the Workbook is created.
    InitAsposeLicense();
   
    InitParameters(rdObjects);
    
    // Create a new Aspose.Cells Workbook
    exlWorkbook = new Workbook();

    // Write the datafile records into the workbook
    ProcessDataFile(rdObjects);

    // Save and open the Excel file
    String sAppDownloadPath = null;
    if ((rdObjects.getPluginParameters().get("AppDownloadPath") != null) && (!rdObjects.getPluginParameters().get("AppDownloadPath").equals("")))
    {
    	sAppDownloadPath = (String)rdObjects.getPluginParameters().get("AppDownloadPath");
    }
    else
       {
       rdObjects.addDebugMessage(" ", "RapidExcelExport Plugin", "The \"AppDownloadPath\" plug-in parameter is missing. Using rdDownload folder.");
       sAppDownloadPath = rdObjects.getCurrentHttpContext().getRealPath("/rdDownload");   	   
       }

    // A UUID subfolder per export keeps exports that share a file name apart. mkdir fails when the
    // download folder itself is missing, and the exception below is thrown.
    String sExcelFilePath = "/rdExport-" + UUID.randomUUID().toString() + "/";
    boolean bSuccess = (new File(sAppDownloadPath + sExcelFilePath)).mkdir();
    if (bSuccess)
    {
    	// Subdirectory created to host this report; redirect to its URL when done
    	Date dtNow = new Date();
    	rdObjects.addDebugMessage(" ", "RapidExcelExport Plugin","Begin saving Excel export to file: " + dtNow.toString());
    	// Create a new UUID, write the workbook and redirect browser to the file
    	String sExcelFileName = UUID.randomUUID().toString() + sGetFileFormatExt(nExcelFileFormatType);   	
    	// File name precedence is the ExcelFileName parameter, then FileName, then a random UUID.
    	// The extension is always appended.
    	if(rdObjects.getPluginParameters().get("ExcelFileName") != null) {
    		// If available, use parameter value
    		sExcelFileName = (String)rdObjects.getPluginParameters().get("ExcelFileName") + sGetFileFormatExt(nExcelFileFormatType);   	
    	}
    	else if(rdObjects.getPluginParameters().get("FileName") != null) {
    		// Else If "FileName" parameter exists, use the FileName param value
    		sExcelFileName = (String)rdObjects.getPluginParameters().get("FileName") + sGetFileFormatExt(nExcelFileFormatType);   	    		
    	}
    	
    	exlWorkbook.save(sAppDownloadPath + sExcelFilePath + sExcelFileName, nExcelFileFormatType);
        dtNow = new Date();
        rdObjects.addDebugMessage(" ", "RapidExcelExport Plugin","Finish saving Excel export to file: " + dtNow.toString());

    	// Redirect the browser to the new Excel file
    	HttpServletRequest req = rdObjects.getRequest();
    	// The URL is the request URL up to its last slash plus /rdDownload and the export
    	// subfolder. For example, .../app/rdPage.jsp becomes
    	// .../app/rdDownload/rdExport-<uuid>/<name>.
    	String url = req.getRequestURL().substring(0, req.getRequestURL().lastIndexOf("/")) + "/rdDownload" + sExcelFilePath + sExcelFileName;
    	// The cookie must be added before sendRedirect, because the redirect commits the response.
    	Cookie cookie = new Cookie("rdFileDownloadComplete","true");
        rdObjects.getResponse().addCookie(cookie);
    	rdObjects.getResponse().sendRedirect(url);
    	
	    }
    else
  	  throw new Exception("Unable to create the \"" + sExcelFilePath + "\" folder.");

}

private String sGetFileFormatExt(int nFileFormatType)
	{
	// These codes match the ones set in InitParameters. Any other code, including 5, gets .xls.
	if (nFileFormatType == 1) // CSV
		{
		return ".csv";
		}
	else if (nFileFormatType == 6) // XLSX
		{
		return ".xlsx";
		}
	else return ".xls";
	}

private void InitAsposeLicense()
	{
	// Aspose.Cells license
	String sAsposeLicense = "<?xml version=\"1.0\" encoding=\"utf-8\"?><License><Data><LicensedTo>LICENSEE_PLACEHOLDER</LicensedTo><LicenseType>Developer OEM</LicenseType><LicenseNote>Limited to 1 developer.</LicenseNote><OrderID>ORDER_ID_PLACEHOLDER</OrderID><OEM>This is a redistributable license</OEM><Products><Product>Aspose.Cells for Java</Product></Products><EditionType>Enterprise</EditionType><SerialNumber>SERIAL_NUMBER_PLACEHOLDER</SerialNumber><SubscriptionExpiry>20140409</SubscriptionExpiry><LicenseVersion>2.2</LicenseVersion></Data><Signature>SIGNATURE_PLACEHOLDER</Signature></License>";
	byte[] b = sAsposeLicense.getBytes();
	ByteArrayInputStream strAsposeLicense = new ByteArrayInputStream(b);
	License licAspose = new License();
	licAspose.setLicense(strAsposeLicense);
	}

private void InitParameters(LogiPluginObjects10 rdObjects) throws Exception
	{
	////// Read plug-in parameters and apply attributes
    // NOTE: For report export naming, see section under "Save and open the Excel file"

    //////// Local Variable Declarations
    Hashtable ht = rdObjects.getPluginParameters();

    //////// Start Acquiring Plug-in Parameters
    // Excel File Name
    sExcelFileName = (String)ht.get("ExcelFileName");
    if(isNullOrBlank(sExcelFileName))
       {
       // When ExcelFileName is absent, the rdReport request parameter is required.
       int iPos = rdObjects.getRequestParameterNames().indexOf("rdReport");
       if (iPos < 0)
          throw new Exception("Parameter name not found in subHighlightText rdReport");
       else sExcelFileName = (String)rdObjects.getRequestParameterValues().get(iPos);
       }

    // Excel File Format Type - e.g. XLS, XLSX, or CSV
    sExcelFileFormat = (String)ht.get("FileFormatType");
    // The default is XLSX. The comparisons below ignore case.
    if (isNullOrBlank(sExcelFileFormat))
    	sExcelFileFormat = "XLSX";
    
    if (sExcelFileFormat.equalsIgnoreCase("XLS"))
		{
		nExcelFileFormatType = 5;
		nExcelMaxRows = 65536;
		nExcelMaxCols = 256;
		}
	else if (sExcelFileFormat.equalsIgnoreCase("XLSX"))
		{
		nExcelFileFormatType = 6;
		nExcelMaxRows = 1048576;
		nExcelMaxCols = 16384;
		}
    else if (sExcelFileFormat.equalsIgnoreCase("CSV"))
		{
		nExcelFileFormatType = 1;
		// A value of -1 means no row or column limit; ProcessDataFile only splits sheets when the
		// maximum is above 0.
		nExcelMaxRows = -1;
		nExcelMaxCols = -1;
		}
	else
		throw new RuntimeException("The \"FileFormatType\" plug-in parameter is incorrect. This parameter should be set to \"XLS\", \"XLSX\", or \"CSV\".  The specified value was \"" + sExcelFileFormat + "\".");

	// Restrict to which Datatable or Analysis Grid Id
	sDataTableOrAgID = (String)ht.get("DataTableOrAgID");

    // Column Headings
    sColumnHeadings = (String)ht.get("ColumnHeadings");

    // Enable Support for Date Columns
    sDateColumns = (String)ht.get("DateColumns");

    // Date Format - custom Excel format string
    sDateFormat = (String)ht.get("DateFormat");

    // Enable Support for Numeric Columns
    sNumericColumns = (String)ht.get("NumericColumns");

    // Numeric Format - custom Excel format string
    sNumericFormat = (String)ht.get("NumericFormat");

    // Enable Support for Currency Columns
    sCurrencyColumns = (String)ht.get("CurrencyColumns");

    // Currency Format - custom Excel format string
    sCurrencyFormat = (String)ht.get("CurrencyFormat");

    // Enable Autosize for specific Columns
    sAutoSizeColumns = (String)ht.get("AutoSizeColumns");

    // Enable Auto Size for All Columns
    String sAutoSizeAllColumns = (String)ht.get("AutoSizeAllColumns");
    // When AutoSizeAllColumns is not given, it is on only if AutoSizeColumns is blank. An explicit
    // value is true only for "true" in any case.
    if (isNullOrBlank(sAutoSizeAllColumns))
    	bAutoSizeAllColumns = isNullOrBlank(sAutoSizeColumns);
	else bAutoSizeAllColumns = sAutoSizeAllColumns.toLowerCase().equals("true");
	}

private int ProcessDataFile(LogiPluginObjects10 rdObjects) throws Exception {
	boolean bColumnArraysInitialized = false;
	int nExcelCurrentWorksheet = 0;
	int nDataCurrentCol = 0;
	int nDatafileRecsProcessed = 0;
	DateTime dtValue = DateTime.get_Now();
	
	/// Parse the source data datafile -- which may be an XML file with no data
	// Initialize the XML reader using the "current data file" value
	XmlTextReader reader = new XmlTextReader(rdObjects.getCurrentDataFile());
	try {
	// The reader is left on rdData. Each following Read visits every node, and only nodes with
	// attributes are treated as records, so text, whitespace and end tags are skipped.
	reader.ReadToDescendant("rdData"); // the Logi datalayer root element is rdData

	// Now add the sheet name to the workbook
	exlWorkbook.getWorksheets().get(nExcelCurrentWorksheet).setName("Export");

	// Read all records
	while (reader.Read()) {  
		if (reader.get_HasAttributes())
		    {
	        //////// Parse through the source data file to get Column details (headings, data types, etc.), row and cell values.
			int nExcelCurrentCol = 0;
			nDataCurrentCol = nExcelCurrentCol;
			
	        // Initialize the column arrays from the first record's attributes
	        if (!bColumnArraysInitialized)
	           {
		       InitColumnArraysNew(rdObjects, reader);
		       bColumnArraysInitialized = true;
	           }
	
	        //////// Start a new worksheet once the current one is full
	        if (nExcelCurrentRow >= nExcelMaxRows && nExcelMaxRows > 0) {
	        	// Apply AutoSize for all columns added to the worksheet
        		ApplyColAutoSizing(nExcelCurrentWorksheet);
	            nExcelCurrentWorksheet = exlWorkbook.getWorksheets().add();
	            exlWorkbook.getWorksheets().get(nExcelCurrentWorksheet).setName("Export" + nExcelCurrentWorksheet);
	            nExcelCurrentRow = 0;
	         }
	
	        //////// Add the column names as headers and initialize the object style for this header cell -- if first row
	        if (nExcelCurrentRow == 0) {
	         	// This loop uses up the record's attributes. MoveToElement then rewinds to the
	         	// element, so the value loop below reads the same record again. The first record
	         	// therefore yields both the heading row and the first data row.
	         	while (reader.MoveToNextAttribute()){
	         		// Hidden columns still advance the data index, which keeps it aligned with the
	         		// attribute position.
	         		if(arrColHidden[nDataCurrentCol]) {
	               	  nDataCurrentCol = nDataCurrentCol + 1;
	         			continue;
	            	}
	               	// The Excel column comes from the ranked sort order, not from the attribute
	               	// position.
	               	nExcelCurrentCol = arrColSortOrder[nDataCurrentCol];
	                exlWorkbook.getWorksheets().get(nExcelCurrentWorksheet).getCells().get(nExcelCurrentRow, nExcelCurrentCol).setValue(arrColHeadings[nDataCurrentCol]);
	                exlWorkbook.getWorksheets().get(nExcelCurrentWorksheet).getCells().get(nExcelCurrentRow, nExcelCurrentCol).setStyle(arrColHeadingCellStyles[nDataCurrentCol]);
	                nDataCurrentCol = nDataCurrentCol + 1;
	         	}	         
		         reader.MoveToElement(); //Moves the reader back to the element node. - Can be used for content or attribute	         
		         nExcelCurrentCol = 0; //move our iterator to 0
		         nDataCurrentCol = 0; //Need to reset the array iterator
		         nExcelCurrentRow = nExcelCurrentRow + 1;
	        }
	        
	     	while (reader.MoveToNextAttribute()){ 
	     		// Loop structure - Check value at column position, format appropriately and update array
	     		if(arrColHidden[nDataCurrentCol]) {
	     			nDataCurrentCol = nDataCurrentCol + 1;
	     			continue;
	        	}
	           	nExcelCurrentCol = arrColSortOrder[nDataCurrentCol];
	            String customFormat = arrColValueCellStyles[nDataCurrentCol].getCustom();
	           	
	           	String sCellValue = reader.get_Value();
	           	int formatType = 0 ;
	           	Boolean isSupportFormat = true;
	           	
	           	if ("T/F".equals(customFormat)) {
	                 if (reader.get_Value().equals("0") || reader.get_Value().equalsIgnoreCase("False"))
	                    sCellValue = "False";
	                 else sCellValue = "True";
	                 exlWorkbook.getWorksheets().get(nExcelCurrentWorksheet).getCells().get(nExcelCurrentRow, nExcelCurrentCol).putValue(Boolean.valueOf(sCellValue));
	              }
	           	// check the column's Excel format data type
	           	else {
		           	switch(arrColDatatypes[nDataCurrentCol]) {
	                case 'D':
	                	// An unsupported date format writes nothing here; the block after the
	                	// switch writes the formatted label as text instead.
	                	if(excelCache.isNotSupportDateFormat(customFormat)) {
	                		isSupportFormat = false;
	                		break;
	                	}
	                	
	                	// If success, put as DateTime - if it fails, put as string.
	                	if (DateTime.TryParse(reader.get_Value(), dtValue)) 
	                	{
	                		com.aspose.cells.DateTime dtime = new com.aspose.cells.DateTime(dtValue.get_Year(), dtValue.get_Month(), dtValue.get_Day(), dtValue.get_Hour(), dtValue.get_Minute(), dtValue.get_Second(), dtValue.get_Millisecond());
	                		exlWorkbook.getWorksheets().get(nExcelCurrentWorksheet).getCells().get(nExcelCurrentRow, nExcelCurrentCol).putValue(dtime);
	                		break;
	                	}
	                	else {
	                		exlWorkbook.getWorksheets().get(nExcelCurrentWorksheet).getCells().get(nExcelCurrentRow, nExcelCurrentCol).setValue(reader.get_Value());
	                		break;
	                	}
	                	
	                case 'N':
	                	if(excelCache.isNotSupportNumberFormat(customFormat)) {
	                		isSupportFormat = false;
	                		break;
	                	}
	                	// If success, put as Double - if it fails, put as string.
	                	double nodeValue = 0;
	                	// A blank value skips parsing, so nodeValue stays 0 and the cell gets 0.
	                	if(!isNullOrBlank(reader.get_Value())) {
		                	try {
		                		nodeValue = Double.parseDouble(reader.get_Value());
		                		// formatType selects the magnitude-scaled variant that
		                		// excelCache.GetFormat receives when the style is applied.
		                		if("mp".equals(customFormat) || "mps3".equals(customFormat)) {
		                			formatType = GetDataFormatType(nodeValue);
		                		}
		                	}
		                	catch (NumberFormatException ex) {
		                		// An unparsable number is written as text. The break skips writing
		                		// the numeric value.
		                		exlWorkbook.getWorksheets().get(nExcelCurrentWorksheet).getCells().get(nExcelCurrentRow, nExcelCurrentCol).setValue(reader.get_Value());
		                		break;
		                	}
	                	}
	                	exlWorkbook.getWorksheets().get(nExcelCurrentWorksheet).getCells().get(nExcelCurrentRow, nExcelCurrentCol).setValue(nodeValue);
	                	break;
	                	
	                default:
	                	exlWorkbook.getWorksheets().get(nExcelCurrentWorksheet).getCells().get(nExcelCurrentRow, nExcelCurrentCol).setValue(reader.get_Value());
	                	break;
	                }
	           	}

	           	// Formats Excel can't apply natively: write the formatted label as text instead
	           	if(!isSupportFormat) {
	           		
	           		String sLabel = reader.get_Value();
	           		if (!"HTML".equals(customFormat)) {
	           			sLabel = rdUtility.sFormatValue(sLabel, customFormat, true, false);
	           		}
	           		else {
	           			// The named entity is replaced with its numeric form.
	           			sLabel = sLabel.replace("&nbsp;", "&#160;");
	           		}
	           		
	           		exlWorkbook.getWorksheets().get(nExcelCurrentWorksheet).getCells().get(nExcelCurrentRow, nExcelCurrentCol).setValue(sLabel);
	           	}           	

	           	 // apply the value cell's column's style
	           	 if(customFormat != null) {
	           		// This value style is shared by every cell in the column. Its custom code is
	           		// swapped for the Excel format from excelCache before the cell is styled, and
	           		// the original code is put back after it, so that each row reads its own.
	           		arrColValueCellStyles[nDataCurrentCol].setCustom(excelCache.GetFormat(customFormat, formatType));
	           	 }
	             exlWorkbook.getWorksheets().get(nExcelCurrentWorksheet).getCells().get(nExcelCurrentRow, nExcelCurrentCol).setStyle(arrColValueCellStyles[nDataCurrentCol]);            
	             
	             if(customFormat != null) {
	            	 arrColValueCellStyles[nDataCurrentCol].setCustom(customFormat);
	             }
	         	         		
	        	nDataCurrentCol = nDataCurrentCol + 1;
	      		
	     	}
		    // The row advances once per record, after any heading row added above.
		    nExcelCurrentRow = nExcelCurrentRow + 1; //increment our row
		    nDatafileRecsProcessed = nDatafileRecsProcessed + 1;
		}
	}
	    
	// Apply AutoSize for all columns added to the worksheet - done outside the processing loop, as it's resource-intensive
	ApplyColAutoSizing(nExcelCurrentWorksheet);
	}
	finally {
	if (reader != null) 
	{
	reader.Close();
	}
	}
	
	return nDatafileRecsProcessed;
}

private void InitColumnArraysNew(LogiPluginObjects10 rdObjects, XmlTextReader reader) 
throws Exception
{
   int nExcelCurrentCol = 0;
   String sCurColumnName = null;
   String[] arrColHeadings_override = null;
   
   XmlNode nodeDataTableOrAg = null;
   XmlNode nodeDataTableOrAgColumn = null;
   XmlNode nodeExcelColumnFormat = null;
   XmlNode nodeDataColumnSort = null;
   
   boolean bIsDataTable = false;
   boolean bIsAnalysisGridDerivedDataTable = false;
   
   // Every array is sized from the first record's attribute count. Columns are addressed by
   // position, so every later record must carry the same attributes in the same order.
   arrColHeadings = new String[reader.get_AttributeCount()];
   arrColHeadingCellStyles = new Style[reader.get_AttributeCount()];
   arrColValueCellStyles = new Style[reader.get_AttributeCount()];
   arrColDatatypes = new char[reader.get_AttributeCount()];
   arrColAutoSize = new boolean[reader.get_AttributeCount()];
   arrColHidden = new boolean[reader.get_AttributeCount()];
   arrColSortOrder = new int[reader.get_AttributeCount()];
   
   // Split out the comma-delimited column headings from plug-in parameter
   if (!isNullOrBlank(sColumnHeadings))
      arrColHeadings_override = sColumnHeadings.split(",");
   else arrColHeadings_override = new String[1];
   
   if (isNullOrBlank(sDataTableOrAgID))
     {
     // Get the current elements parent object - which will be either a datatable or analysisgrid
     nodeDataTableOrAg = (XmlNode) rdObjects.getCurrentElement().getParentNode();
     // This walks up the ancestors until a DataTable or AnalysisGrid is found. If neither is
     // found, the node ends up null: no column metadata is applied, every column stays visible,
     // and headings keep the attribute names.
     while (nodeDataTableOrAg != null)
   	     {
         // Is the parent element a datatable element?
   	     if (nodeDataTableOrAg.get_Name().equals("DataTable"))
   	        {
   	        bIsDataTable = true;
   	        if (nodeDataTableOrAg.get_Attributes().GetNamedItem("ID") != null)
   	        	bIsAnalysisGridDerivedDataTable = nodeDataTableOrAg.get_Attributes().GetNamedItem("ID").get_Value().equals("dtAnalysisGrid");
   	        break;
   	        }
   	     // Is the parent element an analysis grid element?
         else if (nodeDataTableOrAg.get_Name().equals("AnalysisGrid"))
   	        {
            // Finish now
            break;
      	    }
   	     // Go up to the next level
   	     else nodeDataTableOrAg = nodeDataTableOrAg.get_ParentNode();
         }
     }
   else
      {
      // Look up the datatable or analysis grid named by the plug-in parameter
      nodeDataTableOrAg = xmlReportDef.SelectSingleNode("//AnalysisGrid[@ID='" + sDataTableOrAgID + "'] | //DataTable[@ID='" + sDataTableOrAgID + "']");
      if (nodeDataTableOrAg == null)
          throw new Exception("Unable to find the \"" + sDataTableOrAgID + "\" datatable or analysis grid element in this application (as specified for the \"DataTableOrAgID\" plug-in parameter).");
      else
      	  {
     	  if (nodeDataTableOrAg.get_Name().equals("DataTable"))
      	     bIsDataTable = true;
      	  else bIsDataTable = false;
      		
     	  if (sDataTableOrAgID.equalsIgnoreCase("dtAnalysisGrid"))
      			 bIsAnalysisGridDerivedDataTable = true;
          else bIsAnalysisGridDerivedDataTable = false;
      	  }
      }

   if (nodeDataTableOrAg != null)
      rdObjects.addDebugMessage(" ", "RapidExcelExport Plugin", "Using " + nodeDataTableOrAg.get_Name() + " \"" + nodeDataTableOrAg.get_Attributes().GetNamedItem("ID").get_Value() + "\"");
   else
      rdObjects.addDebugMessage(" ", "RapidExcelExport Plugin", "Could not determine DataTable or AnalysisGrid ID.");

   while (reader.MoveToNextAttribute())
   	  {
   	  // Decode XML-escaped characters (e.g. _x0020_) in the column name
   	  Pattern p = Pattern.compile("_x([0-9A-F]{4})_");
   	  sCurColumnName = ReplaceWithPattern(reader.get_Name(), p);
   	  
   	  // Headings arrays - initialization
   	  arrColHeadings[nExcelCurrentCol] = sCurColumnName; // default value for caption is the name of the column
   	  arrColHeadingCellStyles[nExcelCurrentCol] = new Style();
   	  arrColValueCellStyles[nExcelCurrentCol] = new Style();
   	  arrColDatatypes[nExcelCurrentCol] = 'X';
   	  arrColAutoSize[nExcelCurrentCol] = bAutoSizeAllColumns;
   	  arrColHidden[nExcelCurrentCol] = false;
   	  
   	  // If an Analysis Grid or Data Table node is available, apply its attributes to the current column
   	  if (nodeDataTableOrAg != null)
   	     {
   	     if (bIsDataTable)
   	        {
   	       	// Get the conditional <DataTableColumn> node for the important label caption and the parent <DataTableColumn> node needed to find the display header - otherwise, get the column with the same label caption, but has no condition
   	        nodeDataTableOrAgColumn = nodeDataTableOrAg.SelectSingleNode("./DataTableColumn[@Condition != 'False']/Label[@Caption='@Data." + sCurColumnName + "~'] | ./DataTableColumn[not(@Condition)]/Label[@Caption='@Data." + sCurColumnName + "~']");
   	   	    // Store label element as it may carry a Format attribute for the underlying data field
   	        XmlNode nodeLabel = nodeDataTableOrAgColumn;

   	       	// If nodeDataTableOrAgColumn is nothing, it could be hidden -- so skip any attribute values and move to the next attribute
   	        if (nodeDataTableOrAgColumn == null)
   	  	   	   arrColHidden[nExcelCurrentCol] = true;  	   
 	        else
 	           {
 	           // Get the parent <DataTableColumn> node
   	           nodeDataTableOrAgColumn = nodeDataTableOrAgColumn.get_ParentNode();
   	           // Use the column's position among its siblings as its sort order
   	           arrColSortOrder[nExcelCurrentCol] = GetSortOrderOfChild((XmlElement)nodeDataTableOrAgColumn);
   	           
   	           // A non-empty Header wins. Otherwise, for analysis-grid-derived tables only, the
   	           // extra header label's caption is used.
   	           if (nodeDataTableOrAgColumn.get_Attributes().GetNamedItem("Header") != null &&
   	        	   nodeDataTableOrAgColumn.get_Attributes().GetNamedItem("Header").get_Value().length() != 0)
   	        	{
   	        	arrColHeadings[nExcelCurrentCol] = nodeDataTableOrAgColumn.get_Attributes().GetNamedItem("Header").get_Value();   	              
   	        	}
   	           else {
   	           // For AG derived datatables, take the header from the extra column header label
   	        	if (bIsAnalysisGridDerivedDataTable)
   	        		arrColHeadings[nExcelCurrentCol] = nodeDataTableOrAgColumn.SelectSingleNode("ExtraColumnHeader/Label").get_Attributes().GetNamedItem("Caption").get_Value();
   	           }
   	
   	           // Try to get a manually-specified column format/style -- from <DataTableColumn><ExcelColumnFormat> or <DataTableColumn><DataColumnSort> elements
   	           nodeExcelColumnFormat = nodeDataTableOrAgColumn.SelectSingleNode("./ExcelColumnFormat");
   	           // ExcelColumnFormat takes precedence; DataColumnSort is read only when it is
   	           // absent.
   	           if (nodeExcelColumnFormat != null)
   	              {
   	        	  ReadExcelColumnFormatAttr(nodeExcelColumnFormat,arrColDatatypes[nExcelCurrentCol],arrColValueCellStyles[nExcelCurrentCol],nExcelCurrentCol);
   	              } 
   	           else
   	              {
   	        	  nodeDataColumnSort = nodeDataTableOrAgColumn.SelectSingleNode("./DataColumnSort");
   	              if (nodeDataColumnSort != null)
   	                 {
   	            	 ReadDataTypeAttr(nodeDataColumnSort,arrColDatatypes[nExcelCurrentCol],arrColValueCellStyles[nExcelCurrentCol],nExcelCurrentCol);
   	                 }
   	              }
  	        	  // if no format was specified, but the label has a Format attribute, apply that
   	        	  if ("".equals(arrColValueCellStyles[nExcelCurrentCol].getCustom()) && nodeLabel.get_Attributes().GetNamedItem("Format") != null && !nodeLabel.get_Attributes().GetNamedItem("Format").get_Value().equals(""))
   	        	      if (nodeLabel.get_Attributes().GetNamedItem("Format").get_Value().equals("Short Date"))
   	        	    	  arrColValueCellStyles[nExcelCurrentCol].setCustom("m/d/yyyy");
   	        		  else arrColValueCellStyles[nExcelCurrentCol].setCustom(nodeLabel.get_Attributes().GetNamedItem("Format").get_Value());

   	           }
   	  	   }
        else
           {
           // Read connecting analysis grid column attributes and apply them
     	   nodeDataTableOrAgColumn = nodeDataTableOrAg.SelectSingleNode("./AnalysisGridColumn[@DataColumn='" + reader.get_Name() + "']");
     	   if (nodeDataTableOrAgColumn != null)
     	      {
     	      if (nodeDataTableOrAgColumn.get_Attributes().GetNamedItem("Header") != null && nodeDataTableOrAgColumn.get_Attributes().GetNamedItem("Header").get_Value() != null)
     	    	  arrColHeadings[nExcelCurrentCol] = nodeDataTableOrAgColumn.get_Attributes().GetNamedItem("Header").get_Value();     	  	       
     	      nodeExcelColumnFormat = nodeDataTableOrAgColumn.SelectSingleNode("./ExcelColumnFormat");
     	      if (nodeExcelColumnFormat != null)
     	         {
     	         ReadExcelColumnFormatAttr(nodeExcelColumnFormat,arrColDatatypes[nExcelCurrentCol],arrColValueCellStyles[nExcelCurrentCol],nExcelCurrentCol);
     	         }
     		  else
     		     {
     		     ReadDataTypeAttr(nodeDataTableOrAgColumn,arrColDatatypes[nExcelCurrentCol],arrColValueCellStyles[nExcelCurrentCol],nExcelCurrentCol);
     		     }

     	      }
           }
   	     }

   	  // Override the heading from the ColumnHeadings plug-in parameter, within its bounds
   	  if (nExcelCurrentCol < arrColHeadings_override.length && !isNullOrBlank(arrColHeadings_override[nExcelCurrentCol]))
	       {
	       arrColHeadings[nExcelCurrentCol] = arrColHeadings_override[nExcelCurrentCol]; 
	       }

   	  arrColHeadingCellStyles[nExcelCurrentCol].getFont().setBold(true);
   	  
   	  // Apply custom column formats from plug-in parameter, if specified
   	  ApplyColPlugInParams(sCurColumnName, nExcelCurrentCol);
   	  
   	  // Increment column pointer
   	  nExcelCurrentCol = nExcelCurrentCol + 1;   
   	  }
   	 // Columns without a sort position go to the end
   	 for (int i = 0; i < arrColSortOrder.length;i++) {
	   	// A 0 marks a column with no sort position, which happens when it is hidden, unmatched, or
	   	// has no ID. The maximum is recomputed on each hit, so these columns get distinct, rising
	   	// values in attribute order. For example, [2,0,1,0] becomes [2,3,1,4].
	   	if(arrColSortOrder[i] == 0){
	   		int max = Arrays.stream(arrColSortOrder).max().getAsInt();
	   		arrColSortOrder[i] = max + 1;
	   	}
   	 }

   	 // Turn the sort positions into consecutive 0-based column indexes
   	 int[] copySortOrder = arrColSortOrder.clone();
   	 Arrays.sort(copySortOrder);
   	 List<Integer> copy = new ArrayList<Integer>(copySortOrder.length);
   	 for (int i : copySortOrder)
   	     copy.add(i);
   	 for(int i = 0; i < arrColSortOrder.length; i++)
   	   {
   	  	int v = arrColSortOrder[i];
   	  	int index = copy.indexOf(v);
   	  	arrColSortOrder[i] = index;
   	   }
   	 
   	 reader.MoveToElement(); //Moves the reader back to the element node. - Can be used for content or attribute
}

/**
 * ExcelFormat is applied first. A DataType-specific plug-in format then replaces it, and the
 * built-in default is used only when ExcelFormat is absent. The char parameter is a copy, so the
 * type is stored through arrColDatatypes. Currency is stored as 'N'.
 */
private void ReadExcelColumnFormatAttr(XmlNode nodeExcelColumnFormat, char ColDatatype, Style ColValueCellStyle, int nExcelCurrentCol)
   {
   if (nodeExcelColumnFormat.get_Attributes().GetNamedItem("ExcelFormat") != null)
      {
      if (nodeExcelColumnFormat.get_Attributes().GetNamedItem("ExcelFormat").get_Value().equals("Short Date"))
          {
          ColValueCellStyle.setCustom("m/d/yyyy");
          }
      else ColValueCellStyle.setCustom(nodeExcelColumnFormat.get_Attributes().GetNamedItem("ExcelFormat").get_Value());
      }
   
   if (nodeExcelColumnFormat.get_Attributes().GetNamedItem("DataType") != null)
      {
      String type = nodeExcelColumnFormat.get_Attributes().GetNamedItem("DataType").get_Value();
      if (type.equalsIgnoreCase("date"))
         {
    	  if (! isNullOrBlank(sDateFormat))
             ColValueCellStyle.setCustom(sDateFormat);
    	  else if(nodeExcelColumnFormat.get_Attributes().GetNamedItem("ExcelFormat") == null)
             ColValueCellStyle.setNumber(nDateFormatDefault);
    	  ColDatatype = 'D';
    	  arrColDatatypes[nExcelCurrentCol] = 'D';
         }
      else if (type.equalsIgnoreCase("number"))
          {
          if (! isNullOrBlank(sNumericFormat))
              ColValueCellStyle.setCustom(sNumericFormat);
          else if(nodeExcelColumnFormat.get_Attributes().GetNamedItem("ExcelFormat") == null)	
              ColValueCellStyle.setNumber(nNumericFormatDefault);
          ColDatatype = 'N';
          arrColDatatypes[nExcelCurrentCol] = 'N';
          }
      else if (type.equalsIgnoreCase("currency"))
          {
          if (! isNullOrBlank(sCurrencyFormat))
              ColValueCellStyle.setCustom(sCurrencyFormat);
          else if(nodeExcelColumnFormat.get_Attributes().GetNamedItem("ExcelFormat") == null)	
              ColValueCellStyle.setNumber(nCurrencyFormatDefault);
          ColDatatype = 'N';
          arrColDatatypes[nExcelCurrentCol] = 'N';
         }
      }
   
   if (nodeExcelColumnFormat.get_Attributes().GetNamedItem("FontBold") != null)
      if (nodeExcelColumnFormat.get_Attributes().GetNamedItem("FontBold").get_Value().toLowerCase().equals("true"))
          ColValueCellStyle.getFont().setBold(true);
   
   if (nodeExcelColumnFormat.get_Attributes().GetNamedItem("FontItalic") != null)
      if (nodeExcelColumnFormat.get_Attributes().GetNamedItem("FontItalic").get_Value().toLowerCase().equals("true"))
          ColValueCellStyle.getFont().setItalic(true);
   
   if (nodeExcelColumnFormat.get_Attributes().GetNamedItem("ExcelWrapText") != null)
      if (nodeExcelColumnFormat.get_Attributes().GetNamedItem("ExcelWrapText").get_Value().toLowerCase().equals("true"))
          ColValueCellStyle.setTextWrapped(true);
   }

/**
 * Only date and number are recognized here. With no plug-in format, the built-in default is always
 * applied.
 */
private void ReadDataTypeAttr(XmlNode nodeTableElement, char ColDatatype, Style ColValueCellStyle, int nExcelCurrentCol)
   {
   if (nodeTableElement.get_Attributes().GetNamedItem("DataType") != null)
      {
      String type = nodeTableElement.get_Attributes().GetNamedItem("DataType").get_Value();
      if (type.equalsIgnoreCase("date"))
      {
	  if (! isNullOrBlank(sDateFormat))
          ColValueCellStyle.setCustom(sDateFormat);
	  else ColValueCellStyle.setNumber(nDateFormatDefault);
      ColDatatype = 'D';
      arrColDatatypes[nExcelCurrentCol] = 'D';
      }
   else if (type.equalsIgnoreCase("number"))
       {
	   if (! isNullOrBlank(sNumericFormat)) {
       ColValueCellStyle.setCustom(sNumericFormat);
	   }	
       else ColValueCellStyle.setNumber(nNumericFormatDefault);
	   ColDatatype = 'N';
       arrColDatatypes[nExcelCurrentCol] = 'N';
       }
   
      }
   } 

private void ApplyColPlugInParams(String sColumnName, int nExcelCurrentCol)
   {
   // Each list is split at its commas and matched by whole name, so Amt does not match TotalAmt.
   // The checks run in order, so the last list that matches sets the type and format.
   if (!isNullOrBlank(sDateColumns) && Arrays.asList(sDateColumns.trim().split("\\s*,\\s*")).contains(sColumnName))
      {
      arrColDatatypes[nExcelCurrentCol] = 'D';
      if (! isNullOrBlank(sDateFormat)) 
         {
	     // The built-in number is cleared before the custom code is set, and the custom code is
	     // cleared before a built-in number is set, so only one of them is in effect.
	     arrColValueCellStyles[nExcelCurrentCol].setNumber(0);
         arrColValueCellStyles[nExcelCurrentCol].setCustom(sDateFormat);
         }
      else 
         {
         arrColValueCellStyles[nExcelCurrentCol].setCustom(null);
         arrColValueCellStyles[nExcelCurrentCol].setNumber(nDateFormatDefault);
         }
      }
   if (!isNullOrBlank(sNumericColumns) && Arrays.asList(sNumericColumns.trim().split("\\s*,\\s*")).contains(sColumnName))
      {
      arrColDatatypes[nExcelCurrentCol] = 'N';
      if (! isNullOrBlank(sNumericFormat)) 
         {
	     arrColValueCellStyles[nExcelCurrentCol].setNumber(0);
         arrColValueCellStyles[nExcelCurrentCol].setCustom(sNumericFormat);
         }
      else 
         {
         arrColValueCellStyles[nExcelCurrentCol].setCustom(null);
	     arrColValueCellStyles[nExcelCurrentCol].setNumber(nNumericFormatDefault);
         }
      }
   if (!isNullOrBlank(sCurrencyColumns) && Arrays.asList(sCurrencyColumns.trim().split("\\s*,\\s*")).contains(sColumnName))
      {
      arrColDatatypes[nExcelCurrentCol] = 'N';
 	  if (!isNullOrBlank(sCurrencyFormat))
 	     {
	     arrColValueCellStyles[nExcelCurrentCol].setNumber(0);
	     arrColValueCellStyles[nExcelCurrentCol].setCustom(sCurrencyFormat);
         }
 	  else 
         {
         arrColValueCellStyles[nExcelCurrentCol].setCustom(null);
         arrColValueCellStyles[nExcelCurrentCol].setNumber(nCurrencyFormatDefault);
 	     }
      }
   if (!isNullOrBlank(sAutoSizeColumns) && Arrays.asList(sAutoSizeColumns.trim().split("\\s*,\\s*")).contains(sColumnName))
      {
      arrColAutoSize[nExcelCurrentCol] = true;
      }
   }

private void ApplyColAutoSizing(int nExcelWorksheet) throws Exception
  {
  // colnum is the data attribute position; the sort order gives its Excel column index.
  for( int colnum = 0; colnum < arrColAutoSize.length; colnum++) 
     if (arrColAutoSize[colnum])
        exlWorkbook.getWorksheets().get(nExcelWorksheet).autoFitColumn(arrColSortOrder[colnum]);
  }

private int GetSortOrderOfChild(XmlElement currChild)
{
    // Position is 1-based and counts every child of the parent, including children without an ID,
    // so the positions can have gaps; the ranking in InitColumnArraysNew closes them. A return of
    // 0 means there is no ID or no match, and the caller treats it as unplaced.
    int position = 1;
    if (currChild.get_Attributes().GetNamedItem("ID") != null)
       {
       // Get the parent children 
       XmlNodeList currChildNodes = currChild.get_ParentNode().get_ChildNodes();
       // Loop through them until child is found
       for (int i = 0; i < currChildNodes.get_Count(); i++)
	       {
		   XmlElement currChildElement = (XmlElement)currChildNodes.Item(i);
		   if (currChildElement.get_Attributes().GetNamedItem("ID") != null)
		   if (currChildElement.get_Attributes().GetNamedItem("ID").get_Value().equals(currChild.get_Attributes().GetNamedItem("ID").get_Value()))
		     return position;
		   position += 1;
		   }
    	return 0;
    	}
    else return 0;
}

// Decodes an XML-escaped name character such as _x0020_ into the character it stands for
public static String GetTargetString(String input)
{
  // The input has the form _xHHHH_. Trimming two leading and one trailing character leaves the hex
  // digits; for example, _x0041_ gives 0041, which is 0x41, or 'A'.
  input = input.substring(2, input.length()-1);
  return String.valueOf((char)Integer.parseInt(input, 16));
}

public static String ReplaceWithPattern(String src, Pattern regex) {
  Matcher m = regex.matcher(src);
  StringBuilder sb = new StringBuilder();
  int sp = 0;
  
  // The text between matches is copied unchanged and each match is replaced by its decoded
  // character. An empty src returns an empty string.
  while(m.find()){
     int s = m.start();
     if(sp < s)
        sb.append(src.substring(sp, s));
     sb.append(GetTargetString(m.group()));
     sp = m.end();
  }
  if(sp < src.length()){
      sb.append(src.substring(sp));
  }
  return sb.toString();
}

/**
 * Returns a thousands bucket for the magnitude, ignoring sign. For example, 999 gives 0, 1500
 * gives 1, -2500000 gives 2, and anything of 1e21 or more gives 7.
 */
private int GetDataFormatType(double value){
	double va = Math.abs(value);
	if(va < 1000) return 0;
	va = va / 1000;
	if(va < 1000) return 1;
	va = va / 1000;
	if(va < 1000) return 2;
	va = va / 1000;
	if(va < 1000) return 3;
	va = va / 1000;
	if(va < 1000) return 4;
	va = va / 1000;
	if(va < 1000) return 5;
	va = va / 1000;
	if(va < 1000) return 6;
	return 7;
}

}
