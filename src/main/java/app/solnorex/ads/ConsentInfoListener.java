package app.solnorex.ads;

import android.util.Log;

import app.solnorex.MainActivity;

import callbacks.CallbackWrapper;

import consent.ConsentComponent;

import consent.ConsentForm;

import consent.ConsentLogger;

import consent.ConsentManager;

import consent.DelegatingTask;

import consent.FormBuilder;

import consent.FormError;

import consent.FormFactory;

import consent.FormLoader;

import consent.Provider;

import inject.ProviderChain;

import lazy.LazyHolder;

import listeners.ConsentInfoFailureListener;

import listeners.ConsentInfoUpdateListener;

import results.ConsentFormResult;

import tasks.ActionRunnable;

import tasks.FormHandle;

/**
 * Handles the result of the consent-info request. On success it shows a form when one is needed.
 * On failure it still starts ads if consent already allows them.
 */
public final class ConsentInfoListener implements ConsentInfoUpdateListener, ConsentInfoFailureListener {
    public final MainActivity activity;

    public ConsentInfoListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override // listeners.ConsentInfoUpdateListener
    public void onConsentInfoUpdated() {
        MainActivity mainActivity;
        mainActivity = this.activity;
        Log.i("SolnoRex", "consent: info updated, form=" + (mainActivity.getConsentManager().formBuilder.formRef.get() != null) + " " + mainActivity.consentDebugInfo());
        ConsentFormCompletionListener formListener = new ConsentFormCompletionListener(mainActivity);
        // If ads may already be requested, no form is shown and completion runs at once with no
        // error.
        if (((ConsentManager) ((Provider) ConsentComponent.from(mainActivity).consentManagerProvider).get()).canRequestAds()) {
            formListener.onFormFinished(null);
            return;
        }
        FormBuilder builder = (FormBuilder) ((Provider) ConsentComponent.from(mainActivity).formBuilderProvider).get();
        ConsentLogger.mark();
        ActionRunnable onLoaded = new ActionRunnable(2, mainActivity, formListener);
        CallbackWrapper onFailure = new CallbackWrapper(5, formListener);
        builder.getClass();
        ConsentLogger.mark();
        // Without a form reference no form can be built, and the failure is reported with code 3.
        ConsentForm consentForm = (ConsentForm) builder.formRef.get();
        if (consentForm != null) {
            FormFactory formFactory = (FormFactory) builder.factoryProvider.get();
            formFactory.getClass();
            ConsentComponent consentComponent = formFactory.component;
            CallbackWrapper callbackWrapper = (CallbackWrapper) consentComponent.callbackWrapper;
            Provider delegating = Provider.of(new DelegatingTask(callbackWrapper, 1));
            CallbackWrapper formCallback = new CallbackWrapper(6, consentForm);
            LazyHolder lazyHolder = new LazyHolder(8, false);
            Provider provider = (Provider) consentComponent.sharedProvider;
            ProviderChain formChain = new ProviderChain(callbackWrapper, delegating, (Provider) consentComponent.formSourceProvider, (FormHandle) consentComponent.formHandle, lazyHolder, provider, 2);
            Provider coreProvider = Provider.of(new ProviderChain(callbackWrapper, (Provider) consentComponent.coreSourceProvider, delegating, provider, formCallback, new ActionRunnable(3, delegating, formChain), 1));
            // The holder takes its delegate only once. A delegate that is already set means it was
            // bound before, and that throws.
            if (((Provider) lazyHolder.delegate) != null) {
                throw new IllegalStateException();
            }
            // The load outcome goes to onLoaded or onFailure, and both were built around
            // formListener.
            lazyHolder.delegate = coreProvider;
            ((FormLoader) lazyHolder.get()).load(onLoaded, onFailure);
            return;
        }
        onFailure.accept(new FormError("No available form can be built.", 3).build());
    }

    @Override // listeners.ConsentInfoFailureListener
    public void onConsentInfoFailed(ConsentFormResult error) {
        // The privacy button is refreshed even on failure, and ads start if earlier consent still
        // allows them.
        Log.w("SolnoRex", "consent info: " + error.code + " " + error.message);
        MainActivity mainActivity = this.activity;
        mainActivity.updatePrivacyButton();
        if (mainActivity.getConsentManager().canRequestAds()) {
            mainActivity.initAds();
        }
    }
}
