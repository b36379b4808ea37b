/*
 * Plain record linking a row id to an rpk package name, with a toString that prints both on
 * separate lines for logging.
 */
package cn.dradaria.hybrid.persistence.bean;

/**
 * 关联的快捷方式
 * 
 */
public class ShortcutBean {
    public int id;
    public String rpkPackageName;

    public String toString(){
        StringBuilder builder = new StringBuilder();
        builder.append("\nid:").append(id).append("\n");
        builder.append("rpkPackageName:").append(rpkPackageName).append("\n");
        return builder.toString();
    }
}
