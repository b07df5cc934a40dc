/*
 * Pairs each file type with its extension, written without a leading dot; only PNG is defined.
 */
package kd.imc.bdm.common.constant;

/**
 * 文件类型
 */
public enum FileType {

    PNG("png");

    private final String fileExtension;

    FileType(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getFileExtension() {
        return fileExtension;
    }
}
