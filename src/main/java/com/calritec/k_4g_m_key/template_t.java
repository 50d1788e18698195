/*
 * Declares an empty class that has no fields or methods.
 */
package com.calritec.k_4g_m_key;

public class template_t {
}
