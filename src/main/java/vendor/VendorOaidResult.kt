/*
 * Alias that names DetailedOaidResult inside the vendor package.
 */
package vendor

typealias VendorOaidResult = oaid.DetailedOaidResult
