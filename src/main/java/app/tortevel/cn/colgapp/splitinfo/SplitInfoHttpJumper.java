/*
 * Builds the request URLs for the split-info list, detail and upload endpoints by appending a
 * module type, page number, fixed page size and filter segment to one base address. The list
 * builders share the path shape module/page/itemPerPage/filter. The filter is either all or
 * comma-separated key=value pairs.
 */
package app.tortevel.cn.colgapp.splitinfo;

public class SplitInfoHttpJumper {
    public static final String TYPE_DNF_ACCOUNT = "account_trade";
    public static final String TYPE_TEAM_ANTON = "team_up_anton";

    private static final String baseURL = "http://api.example/v1/render/dnf/";

    /**
     * Page size sent with every list request.
     */
    static final int itemPerPage = 20;
    public static String getDNFAccountItemListURL(int pageNum, int region, int jobs) {
        // A region of -1 selects the unfiltered all segment and ignores jobs. Otherwise page 2,
        // region 3 and jobs 5 end the URL with account_trade/2/20/game_region=3,game_jobs=5.
        if (region == -1) {
            return baseURL + TYPE_DNF_ACCOUNT +"/"
                    +pageNum+"/"+itemPerPage + "/" +"all";
        }else {
            return baseURL + TYPE_DNF_ACCOUNT+"/"
                    +pageNum+"/"+itemPerPage + "/" +"game_region="+region+",game_jobs=" + jobs;
        }
    }

    public static String getDNFAntonTeamListURL(int pageNum, int region, int jobs,int require) {
        if (region==-1){
            return baseURL + TYPE_TEAM_ANTON+"/"
                    +pageNum+"/"+itemPerPage + "/" +"all";
        }else {
            return baseURL + TYPE_TEAM_ANTON+"/"
                    +pageNum+"/"+itemPerPage + "/" +"game_region="+region+",game_jobs="+jobs+",game_require="+require;
        }
    }

    /**
     * Generic form of the builders above: it pairs key[i] with value[i], so value must be at least
     * as long as key. For key {a, b} and value {1, 2} the filter is a=1,b=2, with the last pair
     * appended after the loop so no trailing comma is left. An empty key array makes max -1, and
     * the final append then throws ArrayIndexOutOfBoundsException.
     */
    public static String getItemListURL(String moudleType,int pageNum,String[] key,int[] value){
        StringBuffer stringBuffer = new StringBuffer();
        int max = key.length-1;
        stringBuffer.append(baseURL).append(moudleType).append("/").append(pageNum).append("/").append(itemPerPage).append("/");
        for (int i=0;i<max;i++){
            stringBuffer.append(key[i]).append("=").append(value[i]).append(",");
        }
        stringBuffer.append(key[max]).append("=").append(value[max]);
        return stringBuffer.toString();
    }

    public static String getItemDeailURL(String moduleType,String infoID) {
        return baseURL + moduleType + "/info_detail/" +infoID;
    }

    public static String getUploadURL() {
        return baseURL + "upload";
    }

}
