/*
 * Error body with a name, message, numeric status code and free-form details of any type.
 */
package se.dravavia.dm80.rest.tes.responses;

public class CustomErrorResponse {
        public String name;
        public String message;
        public int statusCode;
        public Object details;

}
