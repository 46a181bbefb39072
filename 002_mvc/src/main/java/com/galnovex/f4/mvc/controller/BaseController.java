/*
 * Empty base class for controllers, with no shared state or behaviour.
 */
package com.galnovex.f4.mvc.controller;

public class BaseController {
}
