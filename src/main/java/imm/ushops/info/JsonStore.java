/*
 * Models for requesting a list of store names and reading the reply. ReqNameList is built through
 * its Builder with an account ID that is never null. The reply is read with RespNameList.parseRaw,
 * which returns null on malformed JSON, and then passed to JsonStore.normalize, whose copy
 * constructor fills the common status fields and runs the store list through JsonHelper.normalize.
 * Accessors give the whole list, one store by index, or the count, and each one copes with a null
 * list.
 */
package imm.ushops.info;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import imm.utils.data.JsonHelper;
import imm.utils.data.JsonSerialization;

import java.util.List;

// RESTful request and response models for stores.
public class JsonStore
{
    private static final String STAG = JsonStore.class.getSimpleName();
    
    private JsonStore() { }
    
    /**
     * Store name list response: the common status fields plus a list of stores.
     */
    public static class RespNameList extends JsonResp
    {
        private static final String STAG = JsonStore.STAG + "." + RespNameList.class.getSimpleName();
        
        @SerializedName ("stores")
        private final List<Store> stores;
        
        /**
         * One entry in the store list.
         */
        public static class Store extends JsonSerialization
        {
            @SerializedName ("store_name")
            public final String storeName;
            
            @SerializedName ("store_id")
            public final String storeID;
            
            @SerializedName ("country")
            public final String country;
            
            @SerializedName ("province")
            public final String province;
            
            @SerializedName ("city")
            public final String city;
            
            /**
             * Private copy constructor; a null store gives normalized empty strings for all five
             * fields.
             */
            private Store(Store store)
            {
                storeName = JsonHelper.normalize((null == store)? "" : store.storeName);
                storeID   = JsonHelper.normalize((null == store)? "" : store.storeID  );
                country   = JsonHelper.normalize((null == store)? "" : store.country  );
                province  = JsonHelper.normalize((null == store)? "" : store.province );
                city      = JsonHelper.normalize((null == store)? "" : store.city     );
            }
        }
        
        /**
         * Same contract as the other parseRaw methods: null on malformed JSON, fields possibly
         * null.
         */
        public static RespNameList parseRaw(String rawJson)
        {
            RespNameList ret = null;
            
            try
            {
                ret = new Gson().fromJson(rawJson, new TypeToken<RespNameList>(){}.getType());
            }
            catch (JsonSyntaxException x)
            {
                Log.w(STAG, "parseRaw(): Invalid JSON data! " + x + ' ' + rawJson);
            }
            
            return ret;
        }
        
        private RespNameList(RespNameList var)
        {
            super(var);
            
            // The list is passed through JsonHelper.normalize, and a missing response hands it
            // null.
            stores = JsonHelper.normalize((null == var)? null : var.stores);
        }
        
        // Returns the normalized store list.
        public List<Store> getStores() { return JsonHelper.normalize(stores); }
        
        /**
         * Returns null for a null list or an index out of range, e.g. with 3 stores any index
         * below 0 or from 3 up gives null; it reads the field directly rather than the normalized
         * list.
         */
        public Store getStore(int index)
        {
            if ((null == stores) || (index < 0) || (index >= stores.size()))
            {
                return null;
            }
            
            return stores.get(index);
        }
        
        /**
         * 0 when the list is null, so a loop over getStore(i) from 0 to this count never gets null
         * from a range error.
         */
        public int getStoreCount() { return ((null == stores)? 0 : stores.size()); }
    }
    
    /**
     * Returns a new normalized copy; the argument is not changed.
     */
    public static RespNameList normalize(RespNameList resp) { return new RespNameList(resp); }
    
    public static class ReqNameList extends JsonSerialization
    {
        @SerializedName ("acc_id")
        public final String accID;
        
        private ReqNameList(ReqNameList.Builder builder)
        {
            accID = builder.accID;
        }
        
        public static class Builder
        {
            private String accID = "";
            
            public static Builder newInstance() { return new Builder(); }
            
            private Builder() { }
            
            public ReqNameList create() { return new ReqNameList(this); }
            
            /**
             * Null becomes "", so the request always carries an acc_id string.
             */
            public Builder setAccID(String var)
            {
                accID = (null == var)? "" : var;
                return this;
            }
        }
    }
}
