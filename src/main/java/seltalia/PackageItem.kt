package seltalia

/**
 * A row of the package list: a package, or an empty row.
 */
abstract class PackageItem
