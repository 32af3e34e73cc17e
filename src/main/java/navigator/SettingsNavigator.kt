/*
 * Gives the NavController holder from the navigation package another name in this package.
 */
package navigator

typealias SettingsNavigator = navigation.NavigationHelper
