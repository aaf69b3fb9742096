package com.tordanor.android.di

import dagger.Module

/**
 * Nothing in the graph asks for the UDP directions yet, so this declares no bindings. A class, not an interface, because
 * the component's builder takes an instance of it.
 */
@Module
class UdpModule
