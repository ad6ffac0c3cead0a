/*
 * Sends the user's edited profile fields to the server as form fields and, once a response
 * arrives, copies the same values onto the cached current contact and saves it. FormTask does the
 * sending: addParams fills the request and onResponse applies the result locally. The four enum
 * fields travel as ordinals, so reordering the constants of AgeRange, GenderFilter, Region2 or
 * ZodiacSign changes what the server receives.
 */
package app.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.AgeRange;
import app.model.GenderFilter;
import app.model.Region2;
import app.model.ZodiacSign;
import app.cache.ContactCache;
import app.data.UserProfile;
import app.settings.UserPrefs;
import data.BaseDao;
/**
 * Saves the current user's profile details.
 */
public class UpdateBio extends FormTask {
    public interface BioListener extends ErrorListener {
        void onSuccess();
    }

    private String displayName;
    private String aboutMe;
    private AgeRange age;
    private GenderFilter gender;
    private Region2 location;
    private ZodiacSign astro;
    private String trait;
    private BioListener listener;

    public UpdateBio(String displayName, String aboutMe, AgeRange age, GenderFilter gender, Region2 location, ZodiacSign astro, String trait) {
        super("https://api.service.example/account_updatebio");
        this.displayName = displayName;
        this.aboutMe = aboutMe;
        this.age = age;
        this.gender = gender;
        this.location = location;
        this.astro = astro;
        this.trait = trait;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("name", displayName);
        params.put("aboutme", aboutMe);
        // age, gender, location and astro must be non-null, because ordinal() on null throws
        // before the request is built.
        params.put("age", String.valueOf(age.ordinal()));
        params.put("gender", String.valueOf(gender.ordinal()));
        params.put("location", String.valueOf(location.ordinal()));
        params.put("astro", String.valueOf(astro.ordinal()));
        // A null trait is sent as an empty string, while the name and about text are put as given.
        params.put("trait", trait == null ? "" : trait);
    }

    @Override
    public void onResponse(String response) {
        // The response body is not read here, so any response that reaches this method is handled
        // as a success.
        UserProfile me = ContactCache.getInstance().getCurrentContact();
        if (me.genderFilter != gender || me.ageFilter != age) UserPrefs.getInstance().setProfileChangedTime(System.currentTimeMillis());
        me.displayName = displayName; me.aboutMe = aboutMe; me.ageFilter = age; me.genderFilter = gender;
        me.friendFilter = location; me.visibility = astro; me.statusText = trait;
        // The contact is saved after every field is set and before the listener runs, so the
        // listener sees the stored state.
        BaseDao.update(me);
        if (listener != null)
            listener.onSuccess();
    }

    public void setListener(BioListener listener) {
        // The same object is also registered with the base class, so request failures reach it
        // through onError.
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
