/*
 * Holds the data carried in a QR code: an id, a name and a list of IP strings, which Gson reads
 * and writes under the keys id, name and ip. Instances come from the nested Builder, which
 * collects fields and copies its list on create, or from Gson through the private no-arg
 * constructor. Callers reach the IP list only as a copy or by index.
 */
package imm.utils.data;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AtQRCode {

    // Objects
    @SerializedName("id")
    public final String id;
    @SerializedName("name")
    public final String name;
    @SerializedName("ip")
    private final List<String> ipList;

    // Methods - Static
    private AtQRCode() {
        id     = "";
        name   = "";
        ipList = new ArrayList<>();
    }
    /**
     * Copies the builder's list, so later addIP or setIP calls on the same builder leave this
     * instance unchanged.
     */
    private AtQRCode(Builder pBuilder) {
        id     = pBuilder.id;
        name   = pBuilder.name;
        ipList = new ArrayList<>(pBuilder.ipList);
    }
    @Override
    public String toString() {return "AtQRCode " + toJson();}
    public String toJson() {return new Gson().toJson(this);}

    // Methods
    public String getIP(int pIndex) {
        // A negative or past-the-end index returns null instead of throwing; with two IPs,
        // getIP(2) is null.
        if( ipList == null || pIndex < 0 || pIndex >= ipList.size() ) {
            return null;
        }
        return ipList.get(pIndex);
    }
    public List<String> getIPList() {
        if( ipList == null ) {
            return new ArrayList<>();
        }
        return new ArrayList<>(ipList);
    }
    public int getIPCount() {
        if( ipList == null ) {
            return 0;
        }
        return ipList.size();
    }

    // Implementations - Builder
    public static class Builder {

        // Objects
        private String id ;
        private String name;
        private final List<String> ipList;

        // Methods - Static
        public static Builder newInstance() {return new Builder();}
        private Builder() {
            id     = "";
            name   = "";
            ipList = new ArrayList<>();
        }

        // Methods
        public AtQRCode create() {
            return new AtQRCode(this);
        }
        public Builder setID(String pID) {
            id = (pID == null ? "" : pID);
            return this;
        }
        public Builder setName(String pName) {
            name = (pName == null ? "" : pName);
            return this;
        }
        /**
         * Null IPs are skipped, so this path never puts null into the list.
         */
        public Builder addIP(String pIP) {
            if( pIP == null ) {
                return this;
            }
            ipList.add(pIP);
            return this;
        }
        public Builder setIP(List<String> pIPList) {
            ipList.clear();
            if( pIPList != null ) {
                ipList.addAll(pIPList);
            }
            return this;
        }
    }
}
