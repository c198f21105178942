/*
 * Adapts Retrofit's two-method Callback into one success hook taking status code and body, and one
 * failure hook that handles both transport errors and non-2xx replies.
 */
package com.allalin.articlelibrary.data.retrofit.base;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public abstract class TWXRetroCallback<T> implements Callback<T> {

    public abstract void onResponse(int statusCode, T response);

    public abstract void onFailure(Throwable throwable);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // A reply such as 500 never reaches the success hook; it is wrapped in an HttpException
        // and sent to onFailure.
        if (response.isSuccessful()) onResponse(response.code(), response.body());
        else onFailure(new HttpException(response));
    }

    @Override
    public void onFailure(Call<T> call, Throwable throwable) {
        onFailure(throwable);
    }
}
