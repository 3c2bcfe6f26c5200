package api

import com.brinodex.instr.scope.SubscriptionHandle

/**
 * The app's one event bus. Subscribers carry greenrobot @Subscribe methods.
 */
object EventBus {
    private val bus = org.greenrobot.eventbus.EventBus.builder()
        .logNoSubscriberMessages(false)
        .sendNoSubscriberEvent(false)
        .build()

    fun register(subscriber: Any): SubscriptionHandle {
        bus.register(subscriber)
        return SubscriptionHandle { bus.unregister(subscriber) }
    }

    fun post(event: Any) {
        bus.post(event)
    }
}
