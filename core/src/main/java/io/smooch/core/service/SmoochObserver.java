/*
 * Event contract for the SDK's core. It has one method per outcome: service resume, conversation
 * updates and events, sent messages, payments, initialisation, login, logout, card summaries,
 * uploads and connection status. Implementations receive the DTO types rather than the public
 * wrappers.
 */
package io.smooch.core.service;

import io.smooch.core.InitializationStatus;
import io.smooch.core.LoginResult;
import io.smooch.core.LogoutResult;
import io.smooch.core.PaymentStatus;
import io.smooch.core.SmoochCallback;
import io.smooch.core.SmoochConnectionStatus;
import io.smooch.core.model.CardSummaryDTO;
import io.smooch.core.model.ConversationEventDTO;
import io.smooch.core.model.MessageActionDTO;
import io.smooch.core.model.MessageDTO;

/**
 * Receives the SDK's events; SmoochInternal calls every registered observer on the main thread.
 */
public interface SmoochObserver {
    void onServiceResumed();

    void onConversationUpdated(String conversationId);

    void onMessageSent(MessageDTO message);

    void onConversationEventReceived(ConversationEventDTO event);

    void onPaymentProcessed(MessageActionDTO messageAction, PaymentStatus status);

    void onInitializationStatusChanged(InitializationStatus status);

    void onLoginComplete(LoginResult result);

    void onLogoutComplete(LogoutResult result);

    void onCardSummaryLoaded(CardSummaryDTO cardSummary);

    /**
     * Receives, alongside the upload result and message, the SmoochCallback through which that
     * outcome can be reported onward.
     */
    void onFileUploadComplete(SmoochCallback.Response response, MessageDTO message, SmoochCallback fileUploadCompleteCallback);

    void onSmoochConnectionStatusChanged(SmoochConnectionStatus status);
}
