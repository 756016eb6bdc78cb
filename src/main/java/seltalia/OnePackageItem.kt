/*
 * List item wrapping one purchasable package for the adapter to bind.
 */
package seltalia

import tv.accedo.one.core.plugins.interfaces.IapPlugin

class OnePackageItem(val onePackage: IapPlugin.OnePackage) : PackageItem()
