package jp.co.sellerex.camerakit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks the types, methods and fields that belong to the library's public API.
 */
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD})
public @interface OLYPublicAPI {
}
