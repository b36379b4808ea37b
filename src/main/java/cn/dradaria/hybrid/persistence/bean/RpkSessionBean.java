/*
 * Plain record of one rpk session, holding its package, version and start and end times, with a
 * multi-line toString for logging.
 */
package cn.dradaria.hybrid.persistence.bean;

/**
 * 用户行为统计
 * 
 */
public class RpkSessionBean {
    public int id;
    public String rpkPackageName;
    /**
     * Defaults to an empty string, so toString prints an empty value rather than null when no
     * version is set.
     */
    public String rpkVersion = "";
    public long startTime;
    public long endTime;
    
    public String toString(){
        StringBuilder builder = new StringBuilder();
        builder.append("\nid:").append(id).append("\n");
        builder.append("rpkPackageName:").append(rpkPackageName).append("\n");
        builder.append("rpkVersion:").append(rpkVersion).append("\n");
        builder.append("startTime:").append(startTime).append("\n");
        builder.append("endTime").append(endTime).append("\n");
        return builder.toString();
    }
}
