package ru.fensazo.android.api.callbacks;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.api.object.FensazoResponse;

/**
 * A Retrofit callback that is not tied to a fragment: an answer without an error code goes to
 * onSuccess; an HTTP status other than 200, an answer with a "code", or a failed request (code 0)
 * goes to onError.
 */
public abstract class ResponseCallback<T extends FensazoResponse> implements Callback<T> {

    public abstract void onSuccess(T response);

    public abstract void onError(int code, String message);

    @Override
    public final void onResponse(Call<T> call, Response<T> response) {
        if (response.code() != 200) {
            onError(response.code(), response.message());
        } else if (response.body() == null || response.body().getCode() == null) {
            onSuccess(response.body());
        } else {
            onError(response.body().getCode(), response.body().getMessage());
        }
    }

    @Override
    public final void onFailure(Call<T> call, Throwable t) {
        onError(0, t.getMessage());
    }
}
