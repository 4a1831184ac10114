package tw.com.valrolin.ys.regapp.Common;

import java.util.List;

//台灣地址 縣市的 JSON資料結構
public class CTaiwanCity {
    public String     city;
    public List<CTaiwanZip> area ;			// 各區與郵遞區號
    public String     en;
    public String     Weather;
    /**
     * Spinner adapters display toString, so the list shows the city name.
     */
    @Override		// 在Spinner 中呼叫用
    public String toString() {		// for spinner
        return city;
    }
}
