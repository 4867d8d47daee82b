#!/usr/bin/env python3
"""STAND-IN written for this project: a small stand-alone stand-in for the REMOTE ENVIRONMENT server
(tenant, org, role, resourceset, resource, service-package, user and seller-config APIs) and for the
LOCAL seller-config service, used to run the cloud shell jobs locally. Not the real service.

Python 3 standard library only. It loads a JSON data file (default: remote-data.json next to this
script) and answers every endpoint the Feign clients of com.calnelor.feign call, filtering and paging
that data by the query it receives.

  python3 stubs/remote_env_server.py [--port 18090] [--host 127.0.0.1] [--data stubs/remote-data.json]

Every answer is HTTP 200 with the envelope {"code", "message", "result", "success"}; code "1" is
success. Business failures (unknown tenant, bad request) are a non-success code with result null.

Remote environment (base URL = cloudshell.remote.url):
  GET  /api/global/tenants/exist?tenantCode=            -> TenantDto {tenantId, tenantCode, tenantName}
  POST /api/global/tenants/query?page=&size=&sort=      -> Page<Tenant>          body: TenantModel.Request.Query
  POST /api/global/orgs/query                           -> Page<OrgStruct>       body: OrgModel.Request.Query
  POST /api/global/roles/query                          -> Page<Role>            body: RoleModel.Request.Query
  POST /api/global/resourcesets/query                   -> Page<Resourceset>     body: ResourcesetModel.Request.Query
  POST /api/global/resources/query                      -> Page<Resource>        body: ResourceModel.Request.Query
  POST /api/global/service-packages/query               -> Page<ServicePackage>  body: ServicePackageModel.Request.Query
  GET  /api/self/users/total?tenantCode=                -> Integer
  GET  /api/self/users?tenantCode=&lastUserId=&limit=   -> List<SelfUserDTO> (userId > lastUserId, ascending)
  GET  /api/tenant/outside/seller-config/meta-data?tenantId=  -> List<MsGroupTypeDTO> (data "sellerConfig")
Local seller-config service (base URL = cloudshell.seller-config.url = <this server>/local):
  GET  /local/api/tenant/outside/seller-config/meta-data?tenantId=  -> List<MsGroupTypeDTO> (data "local.sellerConfig")

Query semantics: a null (absent) filter is no filter, an empty list matches nothing. "attributes" null
means the whole row; otherwise "root" = the entity's own columns, the names company (an org's company,
without its remote id) / packageId / relatedRoleId / resourcesetId / tenantCode / taxNum add joined values, any other name projects that
property (the id is always kept). Resourcesets queried by roleIds / packageIds and resources queried
by resourcesetIds answer one row per relation link. Pages are sorted by the entity id unless "sort"
(property,DIRECTION; repeatable) is given, and are written in the shape Spring Cloud OpenFeign's
PageJacksonModule reads (content, number, size, totalElements, sort as an array).
"""
import argparse
import json
import os
import signal
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

SUCCESS = "1"
TENANT_NOT_FOUND = "UCTSRE0001"
BAD_REQUEST = "UCTSRE0002"

TENANT_COLUMNS = ["tenantId", "tenantCode", "tenantName", "status"]
COMPANY_COLUMNS = ["companyId", "companyName", "companyCode", "taxNum"]
ORG_COLUMNS = ["orgId", "tenantId", "orgCode", "orgName", "orgType", "parentId", "parentIds", "companyId", "status"]
ROLE_COLUMNS = ["id", "tenantId", "code", "name", "type", "roleDesc", "status"]
PACKAGE_COLUMNS = ["servicePackageId", "servicePackageCode", "servicePackageName", "appId", "servicePackageDesc", "status"]
RESOURCESET_COLUMNS = ["resourcesetId", "resourcesetCode", "resourcesetName", "appId", "resourcesetDesc",
                       "isServicePackage", "status"]
RESOURCE_COLUMNS = ["resourceId", "resourceCode", "resourceName", "appId", "parentId", "resourcePlatform",
                    "resourceType", "isServicePackage", "status"]


class BadRequest(Exception):
    pass


def envelope(result, code=SUCCESS, message="success"):
    return {"code": code, "message": message, "result": result, "success": code == SUCCESS}


class Store:
    """The data file plus the queries answered from it."""

    def __init__(self, data):
        self.data = data
        self.companies = {c["companyId"]: c for c in data.get("companies", [])}

    def rows(self, name):
        return self.data.get(name, [])

    def tenant_by_code(self, code):
        return next((t for t in self.rows("tenants") if t["tenantCode"] == code), None)

    def tenant_by_id(self, tenant_id):
        return next((t for t in self.rows("tenants") if t["tenantId"] == tenant_id), None)

    # ---- page queries: each returns (rows, id property, root columns); a row is (entity, joined values)

    def tenants(self, q):
        rows = [(t, {}) for t in self.rows("tenants")
                if matches(q, "tenantCode", t["tenantCode"]) and matches(q, "status", t.get("status"))]
        return rows, "tenantId", TENANT_COLUMNS

    def orgs(self, q):
        codes = {t["tenantId"]: t["tenantCode"] for t in self.rows("tenants")}
        tax_nums = q.get("taxNums")
        rows = []
        for o in self.rows("orgs"):
            company = self.companies.get(o.get("companyId"))
            tax_num = company.get("taxNum") if company else None
            if not (matches(q, "tenantCode", codes.get(o["tenantId"])) and matches(q, "tenantId", o["tenantId"])
                    and matches(q, "status", o.get("status"))):
                continue
            if tax_nums is not None and tax_num not in tax_nums:
                continue
            joined = {"company": pick(company, COMPANY_COLUMNS[1:]) if company else None,
                      "tenantCode": codes.get(o["tenantId"]), "taxNum": tax_num}
            rows.append((o, joined))
        return rows, "orgId", ORG_COLUMNS

    def roles(self, q):
        role_codes = q.get("roleCodes")
        rows = [(r, {}) for r in self.rows("roles")
                if matches(q, "tenantId", r["tenantId"]) and matches(q, "status", r.get("status"))
                and (role_codes is None or r["code"] in role_codes)]
        return rows, "id", ROLE_COLUMNS

    def service_packages(self, q):
        codes, names = q.get("packageCodes"), q.get("packageNames")
        tenant_id = q.get("tenantId")
        linked = None
        if tenant_id is not None:
            linked = {l["servicePackageId"] for l in self.rows("tenantServicePackages") if l["tenantId"] == tenant_id}
        rows = [(p, {}) for p in self.rows("servicePackages")
                if (linked is None or p["servicePackageId"] in linked) and matches(q, "status", p.get("status"))
                and (codes is None or p["servicePackageCode"] in codes)
                and (names is None or p["servicePackageName"] in names)]
        return rows, "servicePackageId", PACKAGE_COLUMNS

    def resourcesets(self, q):
        rows = [(s, {}) for s in self.rows("resourcesets")]
        rows = join(rows, "resourcesetId", q.get("roleIds"), self.rows("roleResourcesets"), "roleId", "relatedRoleId")
        rows = join(rows, "resourcesetId", q.get("packageIds"), self.rows("packageResourcesets"),
                    "servicePackageId", "packageId")
        return rows, "resourcesetId", RESOURCESET_COLUMNS

    def resources(self, q):
        codes = q.get("resourceCodes")
        rows = [(r, {}) for r in self.rows("resources") if codes is None or r["resourceCode"] in codes]
        rows = join(rows, "resourceId", q.get("resourcesetIds"), self.rows("resourcesetResources"),
                    "resourcesetId", "resourcesetId")
        return rows, "resourceId", RESOURCE_COLUMNS

    def users(self, tenant_code):
        users = [u for u in self.rows("users") if u["tenantCode"] == tenant_code]
        return sorted(users, key=lambda u: u["userId"])


def matches(q, key, value):
    """A scalar filter: absent or null means no filter."""
    return q.get(key) is None or q.get(key) == value


def join(rows, id_key, ids, links, link_key, joined_name):
    """One row per relation link whose link_key is in ids, with joined_name set to it; ids None = no join."""
    if ids is None:
        return rows
    wanted = set(ids)
    result = []
    for entity, joined in rows:
        for link in links:
            if link[id_key] == entity[id_key] and link[link_key] in wanted:
                result.append((entity, dict(joined, **{joined_name: link[link_key]})))
    return result


def pick(row, columns):
    return {c: row.get(c) for c in columns if c in row}


def project(entity, joined, attributes, id_key, columns):
    if attributes is None:
        out = pick(entity, columns)
        out.update(joined)
        return out
    out = {id_key: entity.get(id_key)}
    for name in attributes:
        if name == "root":
            out.update(pick(entity, columns))
        elif name in joined:
            out[name] = joined[name]
        elif name in entity:
            out[name] = entity[name]
        else:
            out[name] = None
    return out


def sort_key(value):
    return (value is None, value if value is not None else 0)


def page_of(items, params, id_key):
    page = int(first(params, "page", "0"))
    size = int(first(params, "size", "20"))
    if page < 0 or size < 1:
        raise BadRequest("page must be >= 0 and size >= 1")
    orders = []
    for value in params.get("sort", []):
        prop, _, direction = value.partition(",")
        orders.append((prop.strip(), (direction.strip() or "ASC").upper()))
    ordered = sorted(items, key=lambda item: sort_key(item.get(id_key)))
    for prop, direction in reversed(orders):
        ordered = sorted(ordered, key=lambda item: sort_key(item.get(prop)), reverse=direction == "DESC")
    total = len(ordered)
    content = ordered[page * size:(page + 1) * size]
    total_pages = (total + size - 1) // size
    return {"content": content, "number": page, "size": size, "totalElements": total, "totalPages": total_pages,
            "numberOfElements": len(content), "first": page == 0, "last": page >= total_pages - 1,
            "empty": not content, "sort": [{"property": p, "direction": d} for p, d in orders]}


def first(params, name, default=None):
    values = params.get(name)
    return values[0] if values else default


def required(params, name):
    value = first(params, name)
    if value is None or value == "":
        raise BadRequest("missing parameter " + name)
    return value


def user_dto(user):
    dto = {k: v for k, v in user.items() if k != "tenantCode"}
    dto["tags"] = [dict(t, tagValue=t["tagValue"] if isinstance(t.get("tagValue"), (str, type(None)))
                        else json.dumps(t["tagValue"], ensure_ascii=False, separators=(",", ":")))
                   for t in user.get("tags", [])]
    return dto


PAGE_QUERIES = {
    "/api/global/tenants/query": Store.tenants,
    "/api/global/orgs/query": Store.orgs,
    "/api/global/roles/query": Store.roles,
    "/api/global/resourcesets/query": Store.resourcesets,
    "/api/global/resources/query": Store.resources,
    "/api/global/service-packages/query": Store.service_packages,
}
META_DATA = "/api/tenant/outside/seller-config/meta-data"


class Handler(BaseHTTPRequestHandler):
    store = None

    def do_GET(self):
        self.answer(self.get)

    def do_POST(self):
        self.answer(self.post)

    def answer(self, action):
        url = urlsplit(self.path)
        params = parse_qs(url.query, keep_blank_values=True)
        try:
            result = action(url.path, params)
        except BadRequest as e:
            result = envelope(None, BAD_REQUEST, str(e))
        except (ValueError, KeyError, TypeError) as e:
            result = envelope(None, BAD_REQUEST, "bad request: %s" % e)
        if result is None:
            self.send_error(404, "no such endpoint")
            return
        body = json.dumps(result, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def get(self, path, params):
        store = self.store
        if path == "/api/global/tenants/exist":
            tenant = store.tenant_by_code(required(params, "tenantCode"))
            if tenant is None:
                return tenant_not_found(first(params, "tenantCode"))
            return envelope(pick(tenant, ["tenantId", "tenantCode", "tenantName"]))
        if path in ("/api/self/users/total", "/api/self/users"):
            code = required(params, "tenantCode")
            if store.tenant_by_code(code) is None:
                return tenant_not_found(code)
            users = store.users(code)
            if path.endswith("/total"):
                return envelope(len(users))
            last_user_id = int(required(params, "lastUserId"))
            limit = int(required(params, "limit"))
            return envelope([user_dto(u) for u in users if u["userId"] > last_user_id][:max(limit, 0)])
        if path in (META_DATA, "/local" + META_DATA):
            tenant_id = int(required(params, "tenantId"))
            section = store.data.get("local", {}) if path.startswith("/local/") else store.data
            groups = section.get("sellerConfig", {}).get(str(tenant_id))
            if groups is None:
                return tenant_not_found(tenant_id)
            return envelope(groups)
        return None

    def post(self, path, params):
        query_fn = PAGE_QUERIES.get(path)
        if query_fn is None:
            return None
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length > 0 else b""
        try:
            query = json.loads(raw.decode("utf-8")) if raw.strip() else {}
        except ValueError as e:
            raise BadRequest("body is not JSON: %s" % e)
        if not isinstance(query, dict):
            raise BadRequest("body must be a JSON object")
        rows, id_key, columns = query_fn(self.store, query)
        attributes = query.get("attributes")
        items = [project(entity, joined, attributes, id_key, columns) for entity, joined in rows]
        return envelope(page_of(items, params, id_key))


def tenant_not_found(key):
    return envelope(None, TENANT_NOT_FOUND, "tenant (%s) not found" % key)


def main():
    default_data = os.path.join(os.path.dirname(os.path.abspath(__file__)), "remote-data.json")
    parser = argparse.ArgumentParser(description="Stand-in for the remote environment and the local seller-config service")
    parser.add_argument("--port", type=int, default=18090)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--data", default=default_data)
    args = parser.parse_args()

    with open(args.data, encoding="utf-8") as f:
        Handler.store = Store(json.load(f))

    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True

    def stop(signum, frame):
        threading.Thread(target=server.shutdown, daemon=True).start()

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print("remote environment stand-in listening on http://%s:%d (data: %s)" % (args.host, args.port, args.data),
          flush=True)
    server.serve_forever()
    server.server_close()
    return 0


if __name__ == "__main__":
    sys.exit(main())
