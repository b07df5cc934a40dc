/*
 * Imports a spreadsheet against a JSON template. readTemplate loads the field definitions,
 * getFileFields matches them to header cells to fix their columns, and doParse reads each data row
 * into a map keyed by field code. Validation errors pass through setErrorMessage or
 * setEpRepeatErrorMessage, which paint cells red and collect text per row in a shared errMap.
 * showErrorResult then writes that map into an extra column, stores the workbook as a temporary
 * file and opens the result form. The errMap keys, written as 第N with a 1-based row number
 * followed by 行, link the marking step to the writing step.
 */
package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.model.FileField;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;

/**
 * Excel 导入：模板字段、解析、错误标记与错误文件
 */
public class ExcelHelper {

    /**
     * Caches one red fill style per workbook, because a CellStyle belongs to its workbook and
     * creating one per marked cell would multiply styles. Weak keys let a finished workbook be
     * collected, and access is synchronized because the map is static.
     */
    private static final Map<Workbook, CellStyle> ERROR_STYLES = new WeakHashMap<>();

    private ExcelHelper() {
    }

    /**
     * 读取类路径下的模板字段定义 [{fieldCode, fieldName}]
     */
    public static List<FileField> readTemplate(String dir, String jsonName) {
        try (InputStream in = resource(dir, jsonName)) {
            // Parses the resource as UTF-8 JSON into FileField objects with fieldCode and
            // fieldName; an I/O failure is rethrown unchecked.
            return JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8), FileField.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 按表头名称匹配模板字段，得到各字段所在列
     */
    public static List<FileField> getFileFields(Row header, List<FileField> templateFields) {
        List<FileField> fields = new ArrayList<>();
        // A sheet without a header row yields an empty list, so the later parse reads no columns.
        if (header == null) {
            return fields;
        }
        DataFormatter formatter = new DataFormatter();
        for (Cell cell : header) {
            // Titles are compared after formatting and trimming, so " 税号 " matches the template
            // name 税号. Each match stores a 1-based column and its letter, so column index 2
            // becomes 3 and "C". A title repeated in two header cells yields two fields.
            String title = formatter.formatCellValue(cell).trim();
            for (FileField field : templateFields) {
                if (field.getFieldName().equals(title)) {
                    int col = cell.getColumnIndex();
                    fields.add(new FileField(field.getFieldCode(), field.getFieldName(), col + 1,
                            CellReference.convertNumToColString(col)));
                }
            }
        }
        return fields;
    }

    /**
     * 从 startRow（从 0 开始）起逐行读取第一个工作表：字段编码 -> 文本（空单元格为 ""，日期为 yyyy-MM-dd），
     * "row" -> 行对象
     */
    public static List<Map<String, Object>> doParse(Workbook workbook, List<FileField> fileFields, int startRow,
            boolean skipBlankRow, Map<String, String> errMap) {
        Sheet sheet = workbook.getSheetAt(0);
        DataFormatter formatter = new DataFormatter();
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = startRow; i <= sheet.getLastRowNum(); i++) {
            // Missing rows are created rather than skipped, so every index has a row object to
            // return and to mark errors on.
            Row row = sheet.getRow(i) == null ? sheet.createRow(i) : sheet.getRow(i);
            Map<String, Object> map = new HashMap<>();
            boolean blank = true;
            for (FileField field : fileFields) {
                Cell cell = row.getCell(field.getColIndex() - 1);
                String value = "";
                // An error cell is marked and reported, but it still contributes an empty value.
                if (cell != null && cell.getCellType() == CellType.ERROR) {
                    setErrorMessage(row, field, "单元格内容有误", errMap);
                } else if (cell != null && cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
                    value = new SimpleDateFormat("yyyy-MM-dd").format(cell.getDateCellValue());
                } else if (cell != null) {
                    value = formatter.formatCellValue(cell).trim();
                }
                map.put(field.getFieldCode(), value);
                // A row is blank only if every template field is empty, so a row with data only in
                // unmapped columns still counts as blank.
                blank = blank && value.isEmpty();
            }
            if (blank && skipBlankRow) {
                continue;
            }
            // The row object is kept under the key row so that later validation can mark cells on
            // it; a field code named row would be overwritten.
            map.put("row", row);
            list.add(map);
        }
        return list;
    }

    /**
     * 标红字段所在单元格，并把"单元格 字段：原因"记入该行（键"第N行"）
     */
    public static void setErrorMessage(Row row, FileField field, String message, Map<String, String> errMap) {
        markCell(row, field.getColIndex() - 1);
        // For example, field order C on row index 4 gives "C5 <name>：<message>", stored under the
        // key for row 5.
        addMessage(row, field.getFieldOrder() + (row.getRowNum() + 1) + " " + field.getFieldName() + "："
                + message, errMap);
    }

    /**
     * 企业名称与税号重复：两列都标红，fieldOrders 为以"|"连接的列字母
     */
    public static void setEpRepeatErrorMessage(Row row, String message, Map<String, String> errMap, int colIndex1,
            int colIndex2, String fieldOrders) {
        markCell(row, colIndex1);
        markCell(row, colIndex2);
        StringBuilder cells = new StringBuilder();
        // For example, fieldOrders "A|B" on row index 2 gives "A3、B3". The 0-based column indexes
        // are marked separately from these letters, so the two must refer to the same cells.
        for (String order : fieldOrders.split("\\|")) {
            cells.append(cells.length() == 0 ? "" : "、").append(order).append(row.getRowNum() + 1);
        }
        addMessage(row, cells + "：" + message, errMap);
    }

    private static void addMessage(Row row, String message, Map<String, String> errMap) {
        // Messages for the same row are joined with a full-width semicolon in the order they
        // arrive.
        errMap.merge("第" + (row.getRowNum() + 1) + "行", message, (a, b) -> a + "；" + b);
    }

    private static void markCell(Row row, int colIndex) {
        Workbook workbook = row.getSheet().getWorkbook();
        CellStyle style;
        synchronized (ERROR_STYLES) {
            style = ERROR_STYLES.computeIfAbsent(workbook, w -> {
                CellStyle s = w.createCellStyle();
                s.setFillForegroundColor(IndexedColors.RED.getIndex());
                s.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                return s;
            });
        }
        // Missing cells are created blank so the colour shows even where nothing was entered.
        Cell cell = row.getCell(colIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
        cell.setCellStyle(style);
    }

    /**
     * 把错误信息写入各行末尾一列，存为错误文件，打开导入结果页（总数、成功数、失败数、错误文件地址）
     */
    public static void showErrorResult(Workbook workbook, int total, int successSize, Map<String, String> errMap,
            String errFileName, AbstractFormPlugin plugin, String importType, String resultFormId) {
        Sheet sheet = workbook.getSheetAt(0);
        // getLastCellNum is one past a row's last cell, so the maximum is the first free column
        // after the widest row; rows ending at column E put errors in F.
        int errCol = 0;
        for (Row row : sheet) {
            errCol = Math.max(errCol, row.getLastCellNum());
        }
        for (Map.Entry<String, String> entry : errMap.entrySet()) {
            // Strips every non-digit from a key such as 第5行 to get 5, the 1-based row, so keys
            // must contain no other digits.
            int rowNum = Integer.parseInt(entry.getKey().replaceAll("\\D", ""));
            Row row = sheet.getRow(rowNum - 1) == null ? sheet.createRow(rowNum - 1) : sheet.getRow(rowNum - 1);
            row.createCell(errCol).setCellValue(entry.getValue());
        }
        String url;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            // The file is kept in the temporary cache with a timeout of 5000 in the cache's unit,
            // and its URL is passed to the result form.
            url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(errFileName, new ByteArrayInputStream(out.toByteArray()), 5000);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(resultFormId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("importtype", importType);
        parameter.setCustomParam("total", total);
        parameter.setCustomParam("success", successSize);
        // Failures are computed as total minus successes, not counted from errMap, so a row with
        // several errors counts once.
        parameter.setCustomParam("fail", total - successSize);
        parameter.setCustomParam("url", url);
        plugin.getView().showForm(parameter);
    }

    /**
     * a.xlsx -> a_错误数据.xlsx
     */
    public static String getErrorExcelFileName(String filepath, String suffix) {
        String name = new File(filepath).getName();
        // Drops the last suffix.length() characters of the file name, so the suffix must be the
        // real ending: data.xls with ".xls" gives data_错误数据.xls.
        return name.substring(0, name.length() - suffix.length()) + "_错误数据" + suffix;
    }

    public static boolean isExcelFile(String suffix) {
        // Case-insensitive, but the suffix must include the dot: ".XLSX" passes and "xlsx" does
        // not.
        return ".xls".equalsIgnoreCase(suffix) || ".xlsx".equalsIgnoreCase(suffix);
    }

    /**
     * 下载类路径下的模板文件
     */
    public static void downloadTemplate(AbstractFormPlugin plugin, String dir, String fileName) {
        try (InputStream in = resource(dir, fileName)) {
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5000);
            plugin.getView().openUrl(url);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static InputStream resource(String dir, String name) {
        // Resolves through the class loader with dir and name joined by a slash, so dir is
        // relative to the classpath root and takes no leading slash.
        return ExcelHelper.class.getClassLoader().getResourceAsStream(dir + "/" + name);
    }
}
