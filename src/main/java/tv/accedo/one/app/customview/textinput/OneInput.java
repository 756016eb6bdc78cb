package tv.accedo.one.app.customview.textinput;

import androidx.lifecycle.LiveData;
import kotlin.Pair;
import kotlinx.serialization.json.JsonPrimitive;

/**
 * A field of a server-described form (login, registration): its key and value, whether it must be
 * filled in, and whether what it holds is valid.
 */
public interface OneInput {
    enum ValidationState { EMPTY, VALID, INVALID }

    LiveData<ValidationState> getValidatorLiveData();

    boolean isRequired();

    /** The field's key and current value, as sent to the server. */
    Pair<String, JsonPrimitive> getInputValue();
}
