/*
 * Placeholder list item carrying no package, which the adapter shows as a plain view.
 */
package seltalia

class EmptyPackageItem : PackageItem()
