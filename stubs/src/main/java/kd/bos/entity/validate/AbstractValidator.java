// Stand-in for the host platform's operation validator: validate() checks the data entities and
// adds error messages; an entity with an error is not operated on.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        errors.computeIfAbsent(entity, e -> new ArrayList<>()).add(message);
    }

    /** The messages added, by entity. */
    public Map<ExtendedDataEntity, List<String>> getErrors() {
        return errors;
    }
}
