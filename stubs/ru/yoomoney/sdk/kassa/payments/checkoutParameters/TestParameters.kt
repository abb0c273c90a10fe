// Stand-in for the YooKassa payments SDK (not served): debug settings.
package ru.yoomoney.sdk.kassa.payments.checkoutParameters

class TestParameters(showLogs: Boolean)
