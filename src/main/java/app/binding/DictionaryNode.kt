/*
 * Inherits RootDictionary's root key, dictionary and lookup operators, adding no members.
 */
package app.binding

interface DictionaryNode : RootDictionary
