package com.tordanor.android.base_core.domain

/**
 * What a screen or a use case asks a use case to do. Not sealed: each feature has its own actions.
 */
interface Action

abstract class BaseAction : Action

/**
 * What a use case tells the screens or the other use cases. Not sealed: each feature has its own events.
 */
interface Event

/**
 * A feature's domain logic. onAction comes from its presenter, onBrainEvent from MasterBrain.
 */
interface BaseUseCase {
    fun onAction(action: Action)
    suspend fun onBrainEvent(event: Event)
}

/**
 * A screen's link to its use case, handed to the use case in its initial action.
 */
interface BasePresenter {
    fun refreshEvent(event: Event)
}
