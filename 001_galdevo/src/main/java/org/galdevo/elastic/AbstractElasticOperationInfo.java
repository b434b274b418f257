package org.galdevo.elastic;

import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.json_voltpatches.JSONWriter;
import org.galdevo.ElasticHashinator;
import org.galdevo.utils.Encoder;

/** Common state and JSON serialization of an elastic operation */
abstract class AbstractElasticOperationInfo<S extends Enum<S>> implements ElasticOperationInfo
{
    /**
     * Operation kind, fixed for the life of this object.
     */
    private final ElasticCoordinatorState.Operation m_operation;

    /**
     * Kept so fromJson can resolve state names against the enum class S, which is erased at
     * runtime.
     */
    private final S m_initialState;

    /** Snapshot nonce, if set */
    private String    m_snapshotNonce = null;


    /** Operation state */
    private S     m_state;

    /** Message of the operation, if any */
    private String    m_message;

    private byte[] m_hashinatorConfig = null;
    private boolean m_resumeMigration = false;

    AbstractElasticOperationInfo(ElasticCoordinatorState.Operation operation, S initialState)
    {
        m_operation = operation;
        m_initialState = initialState;

        m_state = initialState;
        // The message starts as the initial state's name until setMessage replaces it.
        m_message = initialState.name();
    }

    /**
     * @return associated operation
     */
    @Override
    public ElasticCoordinatorState.Operation getOperation()
    {
        return m_operation;
    }

    /**
     * Set the hashinator configuration
     * @param config   Hashinator config
     */
    public void setHashinatorConfig(byte[] config)
    {
        m_hashinatorConfig = config;
    }

    /**
     * @return hashinator configuration
     */
    public byte[] getHashinatorConfig()
    {
        return m_hashinatorConfig;
    }

    /**
     * @return instance of associated hashinator
     */
    public ElasticHashinator getHashinator()
    {
        if (m_hashinatorConfig != null) {
            // Builds a new hashinator from the stored bytes on every call. Returns null while no
            // config is set.
            return new ElasticHashinator(m_hashinatorConfig, true);
        } else {
            return null;
        }
    }

    /**
     * Set the resumeMigration flag
     *
     * @param resumeMigration flag value
     *
     */
    public void setResumeMigration(boolean resumeMigration) {
        m_resumeMigration = resumeMigration;
    }

    /**
     * @return resumeMigration flag value if it is specified or false if not
     */
    public boolean getResumeMigration() {
        return m_resumeMigration;
    }

    /**
     * @return Saved nonce, or null if none
     */
    public String getSnapshotNonce()
    {
        return m_snapshotNonce;
    }

    /**
     * Set the saved snapshot nonce (if any)
     *
     * @param nonce Snapshot nonce
     */
    public void setSnapshotNonce(String nonce)
    {
        m_snapshotNonce = nonce;
    }

    /**
     * @return the state
     */
    public S getState()
    {
        return m_state;
    }

    /** @return state name */
    @Override
    public String getStateName()
    {
        return m_state.name();
    }

    /**
     * @param state the state to set
     */
    public void setState(S state)
    {
        m_state = state;
    }

    /**
     * @return the message
     */
    @Override
    public String getMessage()
    {
        return m_message;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(String message)
    {
        m_message = message;
    }

    public S getInitialState()
    {
        return m_initialState;
    }

    /**
     * Serialize as JSON
     * @param stringer   JSON stringer object
     */
    @Override
    public final void toJson(JSONWriter stringer) throws JSONException
    {
        // Final, so subclasses can only add keys inside this single object through toJsonInternal.
        stringer.object();
        toJsonInternal(stringer);
        stringer.endObject();
    }

    /**
     * Serialize as JSON. May be overridden in subclasses.
     * @param writer   JSON stringer object
     */
    void toJsonInternal(JSONWriter writer) throws JSONException
    {
        if (m_snapshotNonce != null)
        {
            writer.key("snapshotNonce").value(m_snapshotNonce);
        }
        // The hashinator key is always written. fromJson treats an empty value as absent.
        writer.key("hashinator").value(Encoder.base64Encode(m_hashinatorConfig));
        writer.key("resumeMigration").value(m_resumeMigration);
        writer.key("state").value(m_state.name());
        if (m_message != null)
        {
            writer.key("message").value(m_message);
        }
    }

    /**
     * Update state from parsed JSON. May be overridden in subclasses.
     * @param jsonObject JSON object to parse
     */
    void fromJson(JSONObject jsonObject) throws JSONException
    {
        // A missing nonce becomes null, matching toJson, which omits it when null.
        m_snapshotNonce = jsonObject.optString("snapshotNonce", null);
        // optString gives "" for a missing key. An empty value leaves the current config unchanged
        // rather than clearing it.
        String encodedHashinatorConfig = jsonObject.optString("hashinator");
        if (!encodedHashinatorConfig.isEmpty()) {
            m_hashinatorConfig = Encoder.base64Decode(encodedHashinatorConfig);
        }
        // resumeMigration is required, and getBoolean throws JSONException if it is absent.
        m_resumeMigration = jsonObject.getBoolean("resumeMigration");
        // Throws IllegalArgumentException if the stored name is not a constant of S.
        m_state = Enum.valueOf(m_initialState.getDeclaringClass(), jsonObject.getString("state"));
        // A missing message becomes "", not null.
        m_message = jsonObject.optString("message");
    }
}
