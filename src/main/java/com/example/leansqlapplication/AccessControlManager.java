package com.example.leansqlapplication;

/**
 * Created once by MyApp; the role checks themselves go through AuthUtils.
 */
public class AccessControlManager {
}
