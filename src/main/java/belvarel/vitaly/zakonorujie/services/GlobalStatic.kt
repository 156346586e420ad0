/*
 * Two process-wide mutable activity references, each null until some code assigns it.
 */
package belvarel.vitaly.zakonorujie.services

import androidx.appcompat.app.AppCompatActivity

var articleActivityReference: AppCompatActivity? = null
var productActivityReference: AppCompatActivity? = null
