/*
 * Stand-in for the injection framework's Excel representation (not served by any registry here):
 * reads one sheet of a workbook through Apache POI into objects. The first row names the
 * properties; each later row that is not blank becomes one object, bound through the process-wide
 * Jackson mapper. Header spaces and signs are dropped and case is ignored, so "Staff Id" fills
 * staffId.
 */
package com.guicedee.modules.services.excelrepresentation;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.guicedee.modules.services.jsonrepresentation.IJsonRepresentation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public interface IExcelRepresentation
{
	@SuppressWarnings("deprecation")
	default <T> List<T> fromExcel(InputStream in, Class<T> type, String sheetName) throws IOException
	{
		ObjectMapper mapper = IJsonRepresentation.getObjectMapper()
		                                         .copy()
		                                         .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
		DataFormatter formatter = new DataFormatter();
		List<T> out = new ArrayList<>();
		try (Workbook workbook = WorkbookFactory.create(in))
		{
			Sheet sheet = workbook.getSheet(sheetName);
			if (sheet == null)
			{
				throw new IOException("The workbook has no sheet named " + sheetName);
			}
			FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
			Row header = sheet.getRow(sheet.getFirstRowNum());
			if (header == null)
			{
				return out;
			}
			for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum(); r++)
			{
				Row row = sheet.getRow(r);
				if (row == null)
				{
					continue;
				}
				Map<String, Object> values = new LinkedHashMap<>();
				for (Cell name : header)
				{
					String property = formatter.formatCellValue(name).replaceAll("[^A-Za-z0-9]", "");
					String value = formatter.formatCellValue(row.getCell(name.getColumnIndex()), evaluator).trim();
					if (!property.isEmpty() && !value.isEmpty())
					{
						values.put(property, value);
					}
				}
				if (!values.isEmpty())
				{
					out.add(mapper.convertValue(values, type));
				}
			}
		}
		return out;
	}
}
