package tv.accedo.one.app.personalisation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ApiResult
import app.user3.UserRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.accedo.one.core.model.personalisation.MultiSelectComponent
import tv.accedo.one.core.model.personalisation.MultiSelectItem

/**
 * The user's content preferences: the multi-select component the server offers, the values the
 * user already chose (stored under the component's key), and saving a new choice.
 */
@HiltViewModel
class PersonalisationViewModel @Inject constructor(
    val repository: UserRepository,
) : ViewModel() {

    enum class State {
        LOADING,
        LOADED,
        SAVED,
        ERROR,
    }

    private val mutableState = MutableLiveData<State>()
    val state: LiveData<State> = mutableState

    private var component: MultiSelectComponent? = null
    private var selected: List<String> = emptyList()

    fun selectedComponent(): MultiSelectComponent? = component

    /** The values of the chosen items. */
    fun selectedItems(): List<String> = selected

    /** The chosen items of the component, or null before it has loaded. */
    val items: List<MultiSelectItem>?
        get() = component?.values?.filter { it.value in selected }

    /** The key the choice is saved under. */
    fun itemKey(): String = component?.key.orEmpty()

    fun load(): Job = viewModelScope.launch {
        mutableState.value = State.LOADING
        mutableState.value = try {
            component = fetchComponentCoroutine(this@PersonalisationViewModel)
            selected = (fetchMapCoroutine(this@PersonalisationViewModel)[itemKey()] as? List<*>)
                ?.map { it.toString() }.orEmpty()
            State.LOADED
        } catch (e: Exception) {
            State.ERROR
        }
    }

    fun save(items: List<String>): Job = viewModelScope.launch {
        mutableState.value = State.LOADING
        mutableState.value = when (saveItemsCoroutine(this@PersonalisationViewModel, items)) {
            is ApiResult.Success -> {
                selected = items
                State.SAVED
            }
            is ApiResult.Failure -> State.ERROR
        }
    }
}
