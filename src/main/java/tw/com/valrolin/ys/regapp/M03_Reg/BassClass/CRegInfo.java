/*
 * Serializable holder for a registration result, filled by doWS05Registration and doWS06RegFirst
 * from the first item of the service's resultList. Those two methods set deptID through memo plus
 * regCode, and the other fields keep their defaults there. Every field defaults to an empty
 * string, so a failed call returns an object whose unfilled fields read as empty strings rather
 * than null.
 */
package tw.com.valrolin.ys.regapp.M03_Reg.BassClass;

import java.io.Serializable;

// 掛號後資訊
public class CRegInfo  implements Serializable{

    public String deptID = "";
    public String deptName = "";
    public String opdDate = "";             // yyyy/MM/dd
    public String opdTimeID = "";
    public String roomID = "";
    public String roomName = "";
    public String roomLocation = "";
    public String doctorID = "";
    public String doctorName = "";
    public String subDoctorID = "";
    public String subDoctorName = "";
    public String regNumber = "";
    public String estiTime = "";
    public String name = "";
    public String patNumber = "";
    public String memo = "";

    // 追加
    public String regCode = "";
    public String kd = "";
    public String pointID = "";
    public String spointID = "";
    public String calledNumber = "";
    public String idNumber = "";

    // 診號 線上預約的資訊
    public String spdept = "";      // 診別號碼
    public String spdeptPhone = ""; // 就診前電話診斷分析電話

    // 追加欄位
    public String WebdeptID="";     // 掛號科別
    public String Webdeptnm="";     // 掛號科別名稱

    public String weekDay = "";
    // 線上視訊追加欄位
    public String own = "";
    public String videodpt = "";        // 0 -> N  ,1 -> Y
    public String videouse = "";        // 0 -> N  ,1 -> Y
    public String videourl = "";
    public String videoestiTime = "";
    public String teldpt = "";          // 0 -> N  ,1 -> Y
    public String teluse = "";          // 0 -> N  ,1 -> Y
    public String telurl = "";
    public String telestiTime = "";

    public String hospitalID = "";
    public String hospitalName = "";
}
