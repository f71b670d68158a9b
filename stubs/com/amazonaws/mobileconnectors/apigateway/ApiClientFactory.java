// Stand-in for the AWS mobile SDK's API Gateway ApiClientFactory (only an AAR is served): builds a
// client for a generated API interface. A call of one of its @Operation methods is sent to the
// endpoint plus the operation's path, signed (AWS Signature V4, service execute-api) with the
// credentials provider's credentials, and the JSON answer is read into the method's return type.
// The endpoint is a setting: setEndpointOverride sends every client's calls to another base URL
// (tests point it at a server on this machine); null keeps the endpoint the caller names.
package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.AmazonClientException;
import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ApiClientFactory {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static volatile String sEndpointOverride;

    private AWSCredentialsProvider mCredentialsProvider;
    private String mRegion;
    private String mEndpoint;

    public static void setEndpointOverride(String endpoint) {
        sEndpointOverride = endpoint;
    }

    public ApiClientFactory credentialsProvider(AWSCredentialsProvider credentialsProvider) {
        mCredentialsProvider = credentialsProvider;
        return this;
    }

    public ApiClientFactory region(String region) {
        mRegion = region;
        return this;
    }

    public ApiClientFactory endpoint(String endpoint) {
        mEndpoint = endpoint;
        return this;
    }

    public <T> T build(Class<T> apiClass) {
        final String endpoint = sEndpointOverride != null ? sEndpointOverride : mEndpoint;
        final AWSCredentialsProvider credentialsProvider = mCredentialsProvider;
        final String region = mRegion;
        return apiClass.cast(Proxy.newProxyInstance(apiClass.getClassLoader(), new Class<?>[] {apiClass},
                (proxy, method, args) -> invoke(apiClass.getMethod(method.getName(), method.getParameterTypes()),
                        endpoint, credentialsProvider, region)));
    }

    private static Object invoke(Method method, String endpoint, AWSCredentialsProvider credentialsProvider,
                                 String region) {
        Operation operation = method.getAnnotation(Operation.class);
        if (operation == null) {
            throw new UnsupportedOperationException(method.getName() + " is no API operation");
        }
        DefaultRequest<Void> signed = new DefaultRequest<>("execute-api");
        signed.setEndpoint(URI.create(endpoint));
        signed.setResourcePath(operation.path());
        signed.setHttpMethod(HttpMethodName.valueOf(operation.method()));
        if (credentialsProvider != null) {
            AWS4Signer signer = new AWS4Signer();
            signer.setServiceName("execute-api");
            signer.setRegionName(region);
            signer.sign(signed, credentialsProvider.getCredentials());
        }
        Request.Builder request = new Request.Builder().url(endpoint + operation.path())
                .method(operation.method(), null);
        for (Map.Entry<String, String> header : signed.getHeaders().entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new AmazonClientException(operation.path() + " answered HTTP " + response.code());
            }
            return new Gson().fromJson(response.body().charStream(), method.getGenericReturnType());
        } catch (IOException e) {
            throw new AmazonClientException(operation.path() + " failed", e);
        }
    }
}
