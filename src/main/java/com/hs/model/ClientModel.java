package com.hs.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one client entry from a JSON object: a guardian flag kept as a string, a name and a phone
 * number. initWithJSONObject never throws, and any field it cannot read is set to an empty string.
 */
public class ClientModel {
    private String bMaster;       //是否是监护人
    private String name;          //名字
    private String phonecode;     //手机号码

    public static ClientModel initWithJSONObject( JSONObject jsonObject )
    {
        ClientModel model = new ClientModel();
        String master  = "";
        String name = "";
        String phonecode = "";
        try{
            // Keys are read in order, and the first missing key throws and skips the later reads.
            // For example, a missing "name" leaves both name and phonecode as "", even when
            // "phonecode" is present.
            master = jsonObject.getString("bMaster");
            name = jsonObject.getString("name");
            phonecode = jsonObject.getString("phonecode");
        }catch ( JSONException e){

        }
        model.setbMaster( master );
        model.setName( name );
        model.setPhonecode( phonecode );
        return model;
    }
    @Override
    public String toString() {
        return "ClientModel [bMaster=" + bMaster + ", name=" + name + ", phonecode=" + phonecode + "]";
    }
    public String getbMaster() {
        return bMaster;
    }
    public void setbMaster(String bMaster) {
        this.bMaster = bMaster;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getPhonecode() {
        return phonecode;
    }
    public void setPhonecode(String phonecode) {
        this.phonecode = phonecode;
    }
}
