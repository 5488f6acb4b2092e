package de.rendavia.mticket.model.log;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.DeviceUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.HostIdentification;
import de.rendavia.mticket.model.KeyValueParam;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 * message which is logged and send to the server for including in error reporting
 */
public class LogMessage implements HostIdentification {

    /**
     * One per thread, since SimpleDateFormat is not thread-safe and messages are made on several.
     * Dates are kept as text in this pattern, always 19 characters, in the device's default time
     * zone.
     */
    private static transient ThreadLocal<SimpleDateFormat> mDateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        }
    };

    /**
     * These transient fields are left out of the serialized form. Only code, message, date and
     * params are serialized.
     */
    private transient String host;
    private transient String backend_key;
    private transient Integer message_id;
    private String message_code;
    private String message;
    private String date;
    private List<KeyValueParam> params;

    // just for internal use, not part of the server communication
    // counts the resend operations
    private transient int errorcount;
    // the next date for retry the resending
    private transient long retrydate;

    /**
     * create a new LogMessage instance
     * builds params list and sets date to "now"
     */
    public LogMessage() {
        // The date defaults to the creation time. The backend key is taken from the backend that
        // is active when the message is built, and it does not follow later switches.
        this.params = new ArrayList<KeyValueParam>();
        this.errorcount = 0;
        this.setDate(new Date());
        this.setBackendKey(BackendManager.getActiveBackend().getKey());
    }

    /**
     * A null id means the message has no storage id yet.
     */
    public boolean hasMessageId() {
        return this.message_id != null;
    }

    /**
     * getter for message id
     *
     * @return the id in the storage
     */
    public Integer getMessageId() {
        return this.message_id;
    }

    @Override
    public String getHost() {
        return this.host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getBackendKey() {
        return this.backend_key;
    }

    public void setBackendKey(String key) {
        this.backend_key = key;
    }

    /**
     * setter for id in storage
     *
     * @param id local id in storage
     */
    public void setMessageId(Integer id) {
        this.message_id = id;
    }

    public String getMessageCode() {
        return this.message_code;
    }

    public void setMessageCode(String code) {
        this.message_code = code;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDate() {
        return this.date;
    }

    /**
     * @param timestamp time in milliseconds
     * @see #setDate(Date)
     */
    public void setDate(Long timestamp) {
        // Unboxing a null timestamp throws NullPointerException.
        this.date = mDateFormat.get().format(new Date(timestamp));
    }

    public void setDate(Date date) {
        this.date = mDateFormat.get().format(date);
    }

    /**
     * A string is stored only if the pattern parses it. On ParseException the error is logged and
     * the previous date is kept. The format is lenient and parse reads only a matching prefix, so
     * out-of-range fields and trailing text are accepted and stored as given.
     */
    public void setDate(String date) {
        try {
            mDateFormat.get().parse(date);
            this.date = date;
        } catch (ParseException e) {
            LogCat.e(this.getClass().getSimpleName(), e.getClass() + ": " + e.getMessage());
        }
    }

    /**
     * adds an key-value-pair to the parameter map of this log message
     *
     * @param param the valid (not <b>null</b>) KeyValueParam object to add
     */
    public void addParam(KeyValueParam param) {
        this.params.add(param);
    }

    /**
     * Returns true only if the list changed, so an empty collection gives false.
     */
    public boolean addParmas(Collection<KeyValueParam> params) {
        return this.params.addAll(params);
    }

    /**
     * removes an key-value-pair from the parameter map of this log message
     *
     * @param param the valid (not <b>null</b>) KeyValueParam object to remove
     * @return true when the object was removed, false otherwise
     */
    public boolean removeParam(KeyValueParam param) {
        // Removes only the first entry that is equal to param.
        return this.params.remove(param);
    }

    public List<KeyValueParam> getParams() {
        // Returns the live list, so changes through it change this message.
        return this.params;
    }

    /**
     * delete all params from this log message
     */
    public void clearParams() {
        this.params.clear();
    }

    /**
     * adds default device information to the params map of this LogMessage
     */
    public void addDeviceParams() {
        // Appends three entries, "device", "device_os" and "device_os_build", on every call. The
        // list does not replace by key, so a second call adds duplicates.
        this.params.add(new KeyValueParam("device", DeviceUtils.getManufacturer() + " "
                + DeviceUtils.getModel(true)));
        this.params.add(new KeyValueParam("device_os", DeviceUtils.getAndroidVersion(true)));
        this.params.add(new KeyValueParam("device_os_build", DeviceUtils.getBuildNumber()));
    }

    /**
     * getter for errorcount
     *
     * @return error count
     */
    public int getErrorcount() {
        return this.errorcount;
    }

    public void setErrorcount(int count) {
        this.errorcount = count;
    }

    public long getRetrydate() {
        return this.retrydate;
    }

    public void setRetrydate(long retryTimestamp) {
        this.retrydate = retryTimestamp;
    }

}
