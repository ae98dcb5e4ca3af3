/*
 * The two roles sign-in can store; ROLE_USER is the fallback.
 */
package com.example.leansqlapplication;

public enum Role {
    ROLE_ADMIN,
    ROLE_USER
}
