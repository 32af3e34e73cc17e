/*
 * Wraps a NavController in a holder class and gives that class a second name through a type alias.
 */
package navigation

import androidx.navigation.NavController

/** The step screens' holder of their NavController (PageNavigator, navigator.SettingsNavigator). */
class NavigationHelper(val navController: NavController)

typealias PageNavigator = NavigationHelper
