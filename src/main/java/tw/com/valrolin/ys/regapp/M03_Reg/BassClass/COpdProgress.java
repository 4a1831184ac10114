/*
 * Plain serializable holder for one clinic session's progress, holding department, doctor, room
 * and number fields as strings. Unlike CRegInfo, no field has a default, so each one starts as
 * null until it is set.
 */
package tw.com.valrolin.ys.regapp.M03_Reg.BassClass;

import java.io.Serializable;

public class COpdProgress implements Serializable {
    public String deptID;
    public String deptName;
    public String doctorID;
    public String doctorName;
    public String subDoctorName;
    public String memo;
    public String regNumber;            // 號碼
    public String regCount;             // 報到人數
    public String waitCount;            // 報到人數-完診人數
    public String opdTimeID;            // 時段
    public String roomID;
    public String roomName;
    public String roomLocation;         // 位置
    public String calledNumber;         // 號碼

}
