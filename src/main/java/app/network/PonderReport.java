/*
 * Sends a report on a ponder post id, with an optional comment id, a reason and the reported text.
 * onResponse ignores the body and calls onSuccess for any reply that reaches it.
 */
package app.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * Reports a post, or a comment with its text.
 */
public class PonderReport extends FormTask {
    public interface ReportListener extends ErrorListener {
        void onSuccess();
    }

    private String pid;
    private String cid;
    private String text;
    private String reason;
    private ReportListener listener;

    public PonderReport(String pid, String cid, String reason) {
        // The three-argument form passes an empty string as text, so cText goes out empty.
        this(pid, cid, "", reason);
    }

    public PonderReport(String pid, String cid, String text, String reason) {
        super("https://service.example/paradiseponder_report");
        this.pid = pid;
        this.cid = cid;
        this.text = text;
        this.reason = reason;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("pid", pid);
        if (cid != null)
            params.put("cid", cid);
        // cText is present in every request, and a null text is sent as an empty string. cid, by
        // contrast, is left out when it is null.
        params.put("cText", text == null ? "" : text);
        params.put("reason", reason);
    }

    @Override
    public void onResponse(String response) {
        if (listener != null)
            listener.onSuccess();
    }

    public void setListener(ReportListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
