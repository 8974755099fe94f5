/* Stand-in for the host platform (kd.bos), written from this project's callers: the model of a bill form, which loads a stored bill. */
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {

    void load(Object pkValue);
}
