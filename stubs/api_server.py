#!/usr/bin/env python3
"""Stand-in for the app's API server, which can't be had here: it answers the one endpoint that the app
calls, Addpoint_lastpointrequest_Api, from api_data.json beside it.

    python3 stubs/api_server.py [port]      (port 8077 by default, on this machine only)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from pathlib import Path

DATA = Path(__file__).with_name("api_data.json")


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if not self.path.endswith("/Addpoint_lastpointrequest_Api"):
            return self.send_error(404)
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or "{}")
        data = json.loads(DATA.read_text())
        answer = {"min_amt": data["min_amt"], "max_amt": data["max_amt"], "status": "false"}
        user = data["users"].get(request.get("unique_token"))
        if user:
            answer["user_id"] = user["user_id"]
            if user["requests"]:
                answer.update(status="true", last_req_detail=[user["requests"][-1]])
        body = json.dumps(answer).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTPServer(("localhost", int(sys.argv[1]) if len(sys.argv) > 1 else 8077), Handler).serve_forever()
