/*
 * Base form plugin for Excel import pages. It registers the template-download click and the upload
 * listener. On upload it caches the first file URL in the page cache, shows the file panel, opens
 * the stored file, and hands the URL, the stream and, for Excel suffixes, a workbook to the
 * subclass's uploadFile. resetFile undoes this by deleting the file whose URL afterUpload cached
 * and hiding the panel. checkNull lets subclasses record blank required cells against the row
 * object that each parsed data map carries under the key "row".
 */
package kd.imc.bdm.common.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.model.FileField;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Excel 引入页面基类：上传按钮 btnupload 上传的文件交给 uploadFile（Excel 文件读成工作簿，其他文件工作簿为 null），
 * downloadtemplate 下载模板
 */
public abstract class AbstractImportPlugin extends AbstractFormPlugin implements UploadListener {

    private static final String BTN_UPLOAD = "btnupload";
    private static final String BTN_DOWNLOAD_TEMPLATE = "downloadtemplate";
    private static final String FILE_PANEL = "filepanel";
    private static final String CACHE_FILE_URL = "fileurl";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_DOWNLOAD_TEMPLATE);
        Button upload = this.getControl(BTN_UPLOAD);
        upload.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        if (BTN_DOWNLOAD_TEMPLATE.equals(((Control) evt.getSource()).getKey())) {
            this.downloadTemplate();
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // An upload event without URLs leaves the cache and the panel untouched.
        if (urls.length == 0) {
            return;
        }
        String url = (String) urls[0];
        this.getPageCache().put(CACHE_FILE_URL, url);
        this.getView().setVisible(Boolean.TRUE, FILE_PANEL);
        // The suffix keeps its dot, e.g. report.xlsx gives .xlsx; a URL without any dot gives an
        // empty suffix.
        int dot = url.lastIndexOf('.');
        String suffix = dot < 0 ? "" : url.substring(dot);
        // 只有 Excel 文件读成工作簿；其他文件的工作簿为 null，由子类自己的文件类型检查处理
        try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url);
                Workbook workbook = ExcelHelper.isExcelFile(suffix) ? WorkbookFactory.create(inputStream) : null) {
            // try-with-resources closes both the stream and the workbook as soon as uploadFile
            // returns, so subclasses must finish reading inside uploadFile. For Excel files,
            // WorkbookFactory.create has already read the stream, so subclasses should read from
            // the workbook.
            this.uploadFile(url, inputStream, workbook);
        } catch (IOException e) {
            // An IOException from opening, parsing or closing becomes a business exception that
            // carries its message; other exceptions pass through unchanged.
            throw new KDBizException("文件读取失败：" + e.getMessage());
        }
    }

    /**
     * 删除已上传的文件，隐藏文件面板
     */
    protected void resetFile() {
        String url = this.getPageCache().get(CACHE_FILE_URL);
        if (StringUtils.isNotBlank(url)) {
            FileServiceFactory.getAttachmentFileService().delete(url);
            this.getPageCache().remove(CACHE_FILE_URL);
        }
        this.getView().setVisible(Boolean.FALSE, FILE_PANEL);
    }

    /**
     * 必填字段为空时记入错误
     */
    protected void checkNull(Map<String, String> errMap, Map<String, Object> data, FileField field) {
        // The error is attached to the Row object stored under "row" in the same data map and
        // passed with the field, so every data map given here must carry that entry.
        if (StringUtils.isBlank(data.get(field.getFieldCode()))) {
            ExcelHelper.setErrorMessage((Row) data.get("row"), field,
                    field.getFieldName() + "不能为空", errMap);
        }
    }

    /**
     * @param workbook 上传的工作簿；不是 Excel 文件（.xls、.xlsx）时为 null
     */
    protected abstract void uploadFile(String filepath, InputStream inputStream, Workbook workbook);

    protected abstract void downloadTemplate();
}
