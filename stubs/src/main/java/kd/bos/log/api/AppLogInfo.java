// Stand-in for the host platform's operation log entry.
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {
    private String bizAppID;
    private String bizObjID;
    private String opName;
    private String opDescription;
    private Long userID;
    private Long orgID;
    private Date opTime;

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }
}
