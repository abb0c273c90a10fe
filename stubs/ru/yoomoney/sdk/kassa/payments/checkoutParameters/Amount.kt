// Stand-in for the YooKassa payments SDK (not served): a sum in a currency.
package ru.yoomoney.sdk.kassa.payments.checkoutParameters

import java.math.BigDecimal
import java.util.Currency

class Amount(val value: BigDecimal, val currency: Currency)
