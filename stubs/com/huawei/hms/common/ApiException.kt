// Stand-in for HMS Core's ApiException (not served): a failed call's status code.
package com.huawei.hms.common

class ApiException(val statusCode: Int) : Exception("$statusCode")
