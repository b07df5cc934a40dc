// Stand-in for the host platform's entity property: its name.
package kd.bos.entity.property;

public interface IDataEntityProperty {
    String getName();
}
