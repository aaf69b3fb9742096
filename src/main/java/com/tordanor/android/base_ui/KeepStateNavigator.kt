package com.tordanor.android.base_ui

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import androidx.navigation.Navigator
import androidx.navigation.fragment.FragmentNavigator

/**
 * Navigates the graph's fragment destinations in containerId, one fragment for each destination, found again by
 * the destination's id. Named "fragment", it takes the place of the host's FragmentNavigator when it is added
 * before the graph is set. With keepHidden the screen left is hidden and keeps its state for a return; else it is
 * removed. Popping removes the screens popped and shows the one below.
 */
@Navigator.Name("fragment")
class KeepStateNavigator(
    private val context: Context,
    private val manager: FragmentManager,
    private val containerId: Int,
    private val keepHidden: Boolean,
) : Navigator<FragmentNavigator.Destination>() {

    override fun createDestination(): FragmentNavigator.Destination = FragmentNavigator.Destination(this)

    override fun navigate(
        destination: FragmentNavigator.Destination,
        args: Bundle?,
        navOptions: NavOptions?,
        navigatorExtras: Navigator.Extras?,
    ): NavDestination {
        val transaction = manager.beginTransaction().setReorderingAllowed(true)
        val current = manager.primaryNavigationFragment
        if (current != null && current.tag != destination.id.toString()) {
            if (keepHidden) transaction.hide(current) else transaction.remove(current)
        }
        show(destination, args, transaction)
        return destination
    }

    override fun popBackStack(popUpTo: NavBackStackEntry, savedState: Boolean) {
        val backStack = state.backStack.value
        val index = backStack.indexOf(popUpTo)
        val transaction = manager.beginTransaction().setReorderingAllowed(true)
        backStack.drop(index).forEach { entry ->
            manager.findFragmentByTag(entry.destination.id.toString())?.let { transaction.remove(it) }
        }
        val below = backStack.getOrNull(index - 1)
        if (below != null) show(below.destination as FragmentNavigator.Destination, below.arguments, transaction)
        else transaction.commitNow()
        state.pop(popUpTo, savedState)
    }

    /** Shows the destination's fragment, made the first time, as the primary one, and commits. */
    private fun show(destination: FragmentNavigator.Destination, args: Bundle?, transaction: FragmentTransaction) {
        val tag = destination.id.toString()
        val fragment = manager.findFragmentByTag(tag)?.also { transaction.show(it) }
            ?: manager.fragmentFactory.instantiate(context.classLoader, destination.className).also {
                it.arguments = args
                transaction.add(containerId, it, tag)
            }
        transaction.setPrimaryNavigationFragment(fragment).commitNow()
    }
}
