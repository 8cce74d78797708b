/*
 * Keeps one ApiService, built on first use and rebuilt whenever BASE_URL differs from the URL it
 * was built with. This lets tests point the app at a local server after start-up. Retrofit
 * requires BASE_URL to end with a slash.
 */
package com.example.chat_api.network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /** Адрес сервера чата; тесты могут указать свой. */
    var BASE_URL = "http://localhost:8080/"

    private var service: ApiService? = null
    private var serviceUrl: String? = null

    /** Клиент строится заново, когда BASE_URL меняется. */
    val apiService: ApiService
        get() {
            if (service == null || serviceUrl != BASE_URL) {
                service = Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService::class.java)
                serviceUrl = BASE_URL
            }
            return service!!
        }
}
