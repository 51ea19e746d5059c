package ru.fensazo.android.api.callbacks;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A Retrofit callback that ignores the answer, for calls whose result does not matter; override
 * onResponse to act on an answer.
 */
public class EmptyCallback<T> implements Callback<T> {

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
    }
}
