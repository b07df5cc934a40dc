/*
 * A generic wrapper for a cloud call result, holding a success flag, a message and typed data. In
 * the login helper, data is set only when the call succeeded; on failure it stays null and the
 * description holds the service's error message.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 数电接口响应
 */
public class AllEleResponseDTO<T> {

    private Boolean success;
    private String description;
    private T data;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
